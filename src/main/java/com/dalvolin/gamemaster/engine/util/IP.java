/*
 * Holds the four octets of an IPv4 address and formats them as dotted text.
 */
package com.dalvolin.gamemaster.engine.util;

public class IP {

    public final int a;
    public final int b;
    public final int c;
    public final int d;

    public IP(int first_, int second_, int third_, int fourth_) {
        a = first_;
        b = second_;
        c = third_;
        d = fourth_;
    }

    public IP(int addr) {
        a = addr & 255;
        b = (addr >> 8) & 255;
        c = (addr >> 16) & 255;
        d = (addr >> 24) & 255;
    }

    @Override
    public String toString() {
        return String.format("%d.%d.%d.%d", a, b, c, d);
    }
}
