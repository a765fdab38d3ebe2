package com.bralaria.pos.sync.v2;

/**
 * Per-machine id bands.
 *
 * <p>Each machine code maps to a block of INTEGER ids so distinct machines
 * never collide when both write the same PK. Bands are 80M wide. Machine 'A'
 * starts at 0; machine 'Z' ends just shy of {@link Integer#MAX_VALUE}.
 */
public final class MachineIdRangeService {

    /** Size of each per-machine id band. */
    public static final long BAND_SIZE = 80_000_000L;

    private MachineIdRangeService() { /* utility */ }

    /**
     * Lowest id in machine {@code code}'s band.
     * Invalid codes collapse to base 0.
     */
    public static long bandBase(String machineCode) {
        // Null, empty, multi-character or non A-Z codes all map to machine A's band.
        if (machineCode == null || machineCode.length() != 1) return 0L;
        char c = machineCode.charAt(0);
        if (c < 'A' || c > 'Z') return 0L;
        // Example: "C" gives 2 * 80,000,000 = 160,000,000; "Z" gives 2,000,000,000, so its band
        // ends at 2,079,999,999, within the int range.
        return (long) (c - 'A') * BAND_SIZE;
    }
}
