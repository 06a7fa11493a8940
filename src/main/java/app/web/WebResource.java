/*
 * Value type for one file in an update manifest: its path, type, size, SHA-256 digest and download
 * URLs. Equality and hashing cover all five fields, so two entries match only when every field is
 * equal, including the order of the URLs.
 */
package app.web;

import java.util.List;

public final class WebResource {
    public final String path;
    public final String type;
    public final long size;
    public final String sha256;
    public final List<String> urls;

    public WebResource(String path, String type, long size, String sha256, List<String> urls) {
        this.path = path;
        this.type = type;
        this.size = size;
        this.sha256 = sha256;
        this.urls = urls;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof WebResource)) return false;
        WebResource that = (WebResource) other;
        return this.path.equals(that.path) && this.type.equals(that.type)
                && this.size == that.size && this.sha256.equals(that.sha256)
                && this.urls.equals(that.urls);
    }

    @Override
    public final int hashCode() {
        // Each field is folded in by adding it and multiplying by 31, giving
        // ((((path·31+type)·31+size hash)·31+sha256)·31)+urls.
        int result = path.hashCode() * 31;
        result = (result + type.hashCode()) * 31;
        result = (Long.hashCode(size) + result) * 31;
        result = (result + sha256.hashCode()) * 31;
        return urls.hashCode() + result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("WebResource(path=");
        sb.append(this.path);
        sb.append(", type=");
        sb.append(this.type);
        sb.append(", size=");
        sb.append(this.size);
        sb.append(", sha256=");
        sb.append(this.sha256);
        sb.append(", urls=");
        sb.append(this.urls);
        sb.append(")");
        return sb.toString();
    }
}
