// Stand-in for a JSON library's object-constructor interface: makes an empty container.
package container;

public interface ObjectConstructor {
    Object create();
}
