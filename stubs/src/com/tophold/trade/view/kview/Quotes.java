// Stand-in for the trade chart's Quotes: one candle, open/high/low/close at a time in milliseconds.
package com.tophold.trade.view.kview;

public class Quotes {
    public double o;
    public double h;
    public double l;
    public double c;
    public long t;

    public Quotes(double o, double h, double l, double c, long t) {
        this.o = o;
        this.h = h;
        this.l = l;
        this.c = c;
        this.t = t;
    }
}
