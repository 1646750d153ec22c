// Stand-in for the media-player library: supplies the builder's media-source factory.
package source;

public final class FactorySupplier {
    private final StreamSourceFactory factory;

    /** The kind is not used by the stand-in. */
    public FactorySupplier(int kind, StreamSourceFactory factory) {
        this.factory = factory;
    }

    public StreamSourceFactory get() {
        return factory;
    }
}
