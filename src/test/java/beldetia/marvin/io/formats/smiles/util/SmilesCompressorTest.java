package beldetia.marvin.io.formats.smiles.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SmilesCompressorTest {

    private static String roundTrip(String smiles) {
        byte[] compressed = SmilesCompressor.compress(smiles);
        assertTrue(compressed.length <= smiles.length() * 14 / 8 + 1);
        return new String(SmilesCompressor.decompress(compressed), StandardCharsets.US_ASCII);
    }

    @Test
    void smilesCompressAndExpandToTheSameText() {
        String aspirin = "CC(=O)Oc1ccccc1C(=O)O";
        String alanine = "C[C@H](N)C(O)=O |r,a:1,&1:1,(0.5,-1.2,;;)|\tname";
        assertEquals(aspirin, roundTrip(aspirin));
        assertEquals(alanine, roundTrip(alanine));
        assertTrue(SmilesCompressor.compress(aspirin).length < aspirin.length() / 2);
    }

    @Test
    void everyCharacterOfEachModeAndBadBytes() {
        StringBuilder all = new StringBuilder();
        for (char c = ' '; c < 127; c++) {
            all.append(c);
        }
        for (String prefix : new String[] {"", "C ", "C ("}) {
            assertEquals(prefix + all, roundTrip(prefix + all));
        }
        assertEquals("C".repeat(41), roundTrip("C".repeat(41)));
        assertEquals("", roundTrip(""));
        assertThrows(IllegalArgumentException.class, () -> SmilesCompressor.compress("C\u0001"));
    }
}
