/**
 * One slot of the ten-segment road window. The track fields come from road_data via loadSegment.
 * depth, offsetY, screenY and screenCenterX are projection results that draw_game recomputes every
 * frame.
 */
final class RoadSegment {

    public int slope, curve, halfWidth;
    public int objectType, objectOffset;
    public int segmentType;
    public int depth, offsetY, screenY, screenCenterX;

    /**
     * Copies only the track fields. The projection fields are left alone because draw_game
     * overwrites them before they are read.
     */
    public final void copyFrom(RoadSegment other) {
        this.slope = other.slope;
        this.curve = other.curve;
        this.halfWidth = other.halfWidth;
        this.segmentType = other.segmentType;
        this.objectType = other.objectType;
        this.objectOffset = other.objectOffset;
    }

    /**
     * position is the segment index within the stage. rightTurn only matters for marker -3.
     */
    public final void loadSegment(int base, int position, boolean rightTurn) {
        // Locate the control points for this segment in road_data.
        int block = base + (position / 16) * 4; // each group of 16 segments advances 4 bytes
        int frac  = position % 16;             // position within the 16-segment group (0..15)
        int fracInv = 16 - frac;
        // Quadratic interpolation between 3 control points spaced 4 bytes apart.
        int term4   = 4 * fracInv * frac;
        int term_t2 = (fracInv * fracInv) + (frac * frac);
        // halfWidth below scales by 5/128 instead of 1/512, which makes it the weighted average
        // times 20.
        int total   = term_t2 + term4;

        // Curve (byte offset block + 0)
        this.curve    = (OutRun.road_data[block]   * fracInv * fracInv
                       + OutRun.road_data[block+4] * total
                       + OutRun.road_data[block+8] * frac * frac) / 512;
        // Slope (byte offset block + 1)
        this.slope    = (OutRun.road_data[block+1] * fracInv * fracInv
                       + OutRun.road_data[block+5] * total
                       + OutRun.road_data[block+9] * frac * frac) / 512;
        // HalfWidth (byte offset block + 2)
        this.halfWidth = (OutRun.road_data[block+2] * fracInv * fracInv
                        + OutRun.road_data[block+6] * total
                        + OutRun.road_data[block+10] * frac * frac) * 5 / 128;

        // Decode segmentType / objectType / objectOffset
        this.segmentType = 0;

        // Offset 3 of the middle control point holds the segment kind. Values below -10 mean a
        // split road (segmentType 1) whose object group is the negated value. Values -10..-1 are
        // markers without an object.
        int ext = OutRun.road_data[block + 7];
        if (ext < -10) {
            ext = -ext;
            this.segmentType = 1;
        }
        
        if (ext >= 0) {
            // Object group: pick one of the entries listed in etc_data for this group
            int objPtr = OutRun.obj_addr[ext];
            // A group in etc_data is a count byte followed by count (type, offset) pairs, and
            // position picks a pair cyclically. A zero count makes the modulo throw.
            int etcPtr = objPtr + (position % (OutRun.etc_data[objPtr]) * 2 + 1);
            
            this.objectType = OutRun.etc_data[etcPtr++];
            // The offset is stored in units of 5. A non-zero offset is pushed outward by halfWidth
            // with its sign kept, so the object stands beside the road edge.
            this.objectOffset = OutRun.etc_data[etcPtr] * 5;
            if (this.objectOffset != 0) {
                this.objectOffset += (this.objectOffset >= 0) ? this.halfWidth : -this.halfWidth;
            }
        } else {
            // Special markers without a sprite object
            this.objectType = -1;

            // Marker -6 gives type 3 for group positions 11..15. Markers -5 and -4 give 0 or 1,
            // except at position 4, which gives 2. Marker -3 is a split road with curve ±8 set by
            // rightTurn. Marker -2 is a plain split.
            switch (ext) {
                case -6:
                    this.segmentType = (position % 16) > 10 ? 3 : 0;
                    break;
                case -5:
                case -4:
                    this.segmentType = (position % 16 == 4) ? 2 : (ext + 5);
                    break;
                case -3:
                    this.segmentType = 1;
                    this.curve = rightTurn ? 8 : -8;
                    break;
                case -2:
                    this.segmentType = 1;
                    break;
                default:
                    break;
            }
        }
    }
}
