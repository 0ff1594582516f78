package valvirel.core.proxies;

/** Implemented by every generated proxy subclass. */
public interface ObjectProxyImpl {
}
