package beldetia.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.EnumMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UnmodifiableEnumMapTest {

    @Test
    void readsThroughAndRefusesEveryChange() {
        EnumMap<TernaryBoolean, String> wrapped = new EnumMap<>(TernaryBoolean.class);
        wrapped.put(TernaryBoolean.TRUE, "yes");
        Map<TernaryBoolean, String> map = new UnmodifiableEnumMap<>(wrapped);
        wrapped.put(TernaryBoolean.FALSE, "no");
        assertEquals("no", map.get(TernaryBoolean.FALSE));
        assertEquals(Map.of(TernaryBoolean.TRUE, "yes", TernaryBoolean.FALSE, "no"), map);
        assertEquals(map, new UnmodifiableEnumMap<>(wrapped.clone()));

        assertThrows(UnsupportedOperationException.class, () -> map.put(TernaryBoolean.UNKNOWN, "?"));
        assertThrows(UnsupportedOperationException.class, () -> map.remove(TernaryBoolean.UNKNOWN));
        assertThrows(UnsupportedOperationException.class, () -> map.merge(TernaryBoolean.TRUE, "!", String::concat));
        assertThrows(UnsupportedOperationException.class, () -> map.keySet().clear());
        assertThrows(UnsupportedOperationException.class, () -> map.values().remove("yes"));
        assertThrows(UnsupportedOperationException.class, () -> map.entrySet().iterator().next().setValue("changed"));
        assertEquals("yes", wrapped.get(TernaryBoolean.TRUE));
        assertThrows(NullPointerException.class, () -> map.containsKey(null));
    }
}
