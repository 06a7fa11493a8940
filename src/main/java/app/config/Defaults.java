/*
 * Provides one SystemFileSystem constant, built once when the interface initializes and shared by
 * every reader.
 */
package app.config;

import app.filesystem.SystemFileSystem;

public interface Defaults {
    static final SystemFileSystem DEFAULT = new SystemFileSystem(14);
}
