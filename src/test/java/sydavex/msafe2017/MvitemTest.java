/*
 * Checks how mvitem builds, reads and counts records whose fields are separated by char 254 and
 * whose values inside a field are separated by char 253. It covers padding on writes past the end,
 * empty reads and zero counts for anything missing, and exact round trips.
 */
package sydavex.msafe2017;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import sydavex.msafe2017.clsumum.mvitem;

public class MvitemTest {
    static final String AM = "\u00fe";
    static final String VM = "\u00fd";

    @Test
    public void setPadsFieldsAndValuesAndOverwritesInPlace() {
        mvitem amv = new mvitem();
        amv.SetData(4, "d");
        amv.SetData(2, "b");
        amv.SetData(6, 3, "z");
        amv.SetData(6, 1, "x");
        // Writing field 4 into an empty record pads fields 1 to 3 with empties. Writing value 3 of
        // field 6 pads values 1 and 2. The later write to value 1 fills its empty slot instead of
        // inserting, so field 6 reads x, empty, z.
        assertEquals(AM + "b" + AM + AM + "d" + AM + AM + "x" + VM + VM + "z", amv.Contents());
        assertEquals("b", amv.GetData(2));
        assertEquals("x" + VM + VM + "z", amv.GetData(6));
        assertEquals("z", amv.GetData(6, 3));
    }

    @Test
    public void missingReadsEmptyAndEmptyFieldCountsZero() {
        mvitem amv = new mvitem();
        amv.SetData("a" + AM + AM + "c" + VM + "d");
        assertEquals("a", amv.GetData(1));
        assertEquals("", amv.GetData(2));
        assertEquals("", amv.GetData(9));
        assertEquals("", amv.GetData(3, 3));
        // An empty field and a field past the end both count 0 values. A field with text and no
        // char 253 counts 1.
        assertEquals(0, amv.DCount(2));
        assertEquals(0, amv.DCount(9));
        assertEquals(1, amv.DCount(1));
        assertEquals(2, amv.DCount(3));
    }

    @Test
    public void contentsRoundTripsExactly() {
        // Leading and trailing empty fields and values must survive unchanged through SetData and
        // Contents.
        String arecord = AM + "x" + VM + VM + AM + AM;
        mvitem amv = new mvitem();
        amv.SetData(arecord);
        assertEquals(arecord, amv.Contents());
        // Setting null leaves an empty record with no values in field 1.
        amv.SetData((String) null);
        assertEquals("", amv.Contents());
        assertEquals(0, amv.DCount(1));
    }
}
