/*
 * An immutable 64-bit CPU set in which bit i stands for CPU i. It is built from one index, a list
 * of indices or a half-open range, and exposed as a long.
 */
package com.tornelio.shiro.os;

import java.util.BitSet;
import java.util.StringJoiner;

public final class CpuMask {
    private final long mask;

    private CpuMask(long mask) {
        this.mask = mask;
    }

    public static CpuMask ofCpu(int cpuIndex) {
        return new CpuMask(1L << cpuIndex);
    }

    public static CpuMask ofCpus(int... cpuIndices) {
        long m = 0L;
        // Duplicate indices are harmless because OR-ing a bit twice leaves it set; an empty
        // argument list gives mask 0.
        for (int i : cpuIndices) {
            if (i < 0 || i >= 64) throw new IllegalArgumentException("CPU index out of range: " + i);
            m |= (1L << i);
        }
        return new CpuMask(m);
    }

    public static CpuMask allFrom(int startInclusive, int endExclusive) {
        if (startInclusive < 0 || endExclusive > 64 || startInclusive >= endExclusive)
            throw new IllegalArgumentException("Invalid range");
        long m = 0L;
        // Example: allFrom(2, 5) sets bits 2, 3 and 4, giving mask 0b11100 = 28.
        for (int i = startInclusive; i < endExclusive; i++) m |= (1L << i);
        return new CpuMask(m);
    }

    public long toLong() {
        return mask;
    }

    @Override
    public String toString() {
        // Lists the set bits in ascending order, so mask 28 prints CpuMask[2,3,4] and mask 0
        // prints CpuMask[].
        BitSet set = BitSet.valueOf(new long[]{mask});
        StringJoiner sj = new StringJoiner(",");
        for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
            sj.add(Integer.toString(i));
        }
        return "CpuMask[" + sj.toString() + "]";
    }
}
