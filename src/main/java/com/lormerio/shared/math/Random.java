package com.lormerio.shared.math;

/** Seeded random numbers: the same seed gives the same sequence of setSeed, nextInt and nextDouble. */
public class Random extends java.util.Random {
}
