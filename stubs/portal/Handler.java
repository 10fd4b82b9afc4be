// Stand-in for the portal server, which cannot be had here: one request handler of the stand-in.
package portal;

public interface Handler {
    Reply handle(Req r) throws Exception;
}
