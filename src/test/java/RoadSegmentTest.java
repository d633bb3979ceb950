/*
 * Checks RoadSegment.loadSegment against tiny hand-made data. at() installs three four-byte
 * control points, with the kind in the last byte of the middle point, then loads one position.
 * Each assertion shows how kind and position select segment type, curve and roadside object.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RoadSegmentTest {
    /** Three control points; the middle one's kind byte decides the segment. */
    static RoadSegment at(int kind, int position, boolean rightTurn) {
        OutRun.road_data = new byte[]{0, 0, 10, 0, 2, 0, 10, (byte) kind, 4, 0, 10, 0};
        RoadSegment segment = new RoadSegment();
        segment.loadSegment(0, position, rightTurn);
        return segment;
    }

    @Test
    public void markersSetTheSegmentType() {
        // Kind -6 changes from type 0 to 3 between positions 10 and 11, with no object. Kinds -5
        // and -4 both give type 2 at 4 but differ at 5. Kind -3 curves 8 toward the turn side.
        assertEquals(0, at(-6, 10, false).segmentType);
        assertEquals(3, at(-6, 11, false).segmentType);
        assertEquals(-1, at(-6, 11, false).objectType);
        assertEquals(2, at(-5, 4, false).segmentType);
        assertEquals(0, at(-5, 5, false).segmentType);
        assertEquals(2, at(-4, 4, false).segmentType);
        assertEquals(1, at(-4, 5, false).segmentType);
        assertEquals(1, at(-2, 0, false).segmentType);
        assertEquals(1, at(-3, 0, true).segmentType);
        assertEquals(8, at(-3, 0, true).curve);
        assertEquals(-8, at(-3, 0, false).curve);
    }

    @Test
    public void objectGroupsPutObjectsBesideTheRoad() {
        // Groups 1 and 12 both point at address 3: count 2, then pairs (3,10) and (4,-10).
        // Position 0 takes the first pair and position 1 the second, and the sign puts each object
        // right or left at 250.
        OutRun.etc_data = new byte[]{1, 7, 0, 2, 3, 10, 4, -10};
        OutRun.obj_addr = new int[38];
        OutRun.obj_addr[1] = 3;
        OutRun.obj_addr[12] = 3;
        RoadSegment right = at(1, 0, false);
        assertEquals(3, right.objectType);
        assertEquals(50 + 200, right.objectOffset);
        RoadSegment left = at(1, 1, false);
        assertEquals(4, left.objectType);
        assertEquals(-50 - 200, left.objectOffset);
        assertEquals(0, at(0, 5, false).objectOffset);
        RoadSegment split = at(-12, 0, false);
        assertEquals(1, split.segmentType);
        assertEquals(3, split.objectType);
    }
}
