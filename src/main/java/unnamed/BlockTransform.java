package unnamed;

/**
 * One mixing step over a shared state object; the byte arrays may be null and are not read.
 */
public interface BlockTransform {
    void transform(byte[] input, byte[] output);
}
