package com.quarch.qc.utils;

public class OS { public static boolean isMac() { return false; } }
