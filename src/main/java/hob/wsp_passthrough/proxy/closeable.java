/*
 * Single-method contract that lets a stream bridge shut down the connection that owns it.
 */
package hob.wsp_passthrough.proxy;

public interface closeable
{
    public void close();
}
