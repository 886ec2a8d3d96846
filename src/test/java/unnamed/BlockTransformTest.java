package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.google.android.gms.internal.ads.zzbn;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import org.junit.Test;

/** The jobs of the three transforms, entered as a caller would: through BlockTransform. */
public class BlockTransformTest {
    private static final Map<String, Function<zzbn, BlockTransform>> TRANSFORMS = new LinkedHashMap<>();
    static {
        TRANSFORMS.put("SerpentBlockCipher", s -> new SerpentBlockCipher(s, new ConstructionMarker()));
        TRANSFORMS.put("BlockCipherAdapter", s -> new BlockCipherAdapter(s, new ConstructionToken()));
        TRANSFORMS.put("BitsliceTransform", s -> new BitsliceTransform(s, new AccessTag()));
    }

    /** Every int field of the state, in name order so a seed always gives the same start. */
    private static final Field[] FIELDS = Arrays.stream(zzbn.class.getFields())
            .filter(f -> f.getType() == int.class)
            .sorted(Comparator.comparing(Field::getName))
            .toArray(Field[]::new);

    private static zzbn state(int[] words) throws Exception {
        zzbn s = new zzbn();
        for (int i = 0; i < FIELDS.length; i++) FIELDS[i].setInt(s, words[i]);
        return s;
    }

    private static int[] words(zzbn s) throws Exception {
        int[] w = new int[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) w[i] = FIELDS[i].getInt(s);
        return w;
    }

    private static int[] randomWords(long seed) {
        return new Random(seed).ints(FIELDS.length).toArray();
    }

    /** A fresh state holding {@code start}, transformed {@code calls} times; its words after. */
    private static int[] run(Function<zzbn, BlockTransform> make, int[] start, int calls) throws Exception {
        zzbn s = state(start);
        BlockTransform t = make.apply(s);
        for (int c = 0; c < calls; c++) t.transform(null, null);
        return words(s);
    }

    @Test
    public void sameStartGivesSameResult() throws Exception {
        int[] start = randomWords(7);
        for (Map.Entry<String, Function<zzbn, BlockTransform>> e : TRANSFORMS.entrySet()) {
            assertArrayEquals(e.getKey(), run(e.getValue(), start, 1), run(e.getValue(), start, 1));
        }
    }

    @Test
    public void eachCallChangesTheState() throws Exception {
        int[] start = randomWords(11);
        for (Map.Entry<String, Function<zzbn, BlockTransform>> e : TRANSFORMS.entrySet()) {
            int[] once = run(e.getValue(), start, 1);
            assertFalse(e.getKey() + ": first call", Arrays.equals(start, once));
            assertFalse(e.getKey() + ": second call", Arrays.equals(once, run(e.getValue(), start, 2)));
        }
    }

    /**
     * State k holds only bit k of each start word; bit k of its result must equal bit k of one run
     * on the whole words. (Its other lanes run on all-zero input and, with NOT, need not stay 0.)
     */
    @Test
    public void bitLanesAreIndependent() throws Exception {
        int[] start = randomWords(13);
        for (Map.Entry<String, Function<zzbn, BlockTransform>> e : TRANSFORMS.entrySet()) {
            int[] joined = new int[FIELDS.length];
            for (int k = 0; k < 32; k++) {
                int bit = 1 << k;
                int[] lane = run(e.getValue(), Arrays.stream(start).map(w -> w & bit).toArray(), 1);
                for (int i = 0; i < joined.length; i++) joined[i] |= lane[i] & bit;
            }
            assertArrayEquals(e.getKey(), run(e.getValue(), start, 1), joined);
        }
    }
}
