/*
 * Integer 2-D vector for map cells, pixel positions and sizes, with value equality and a matching
 * hash so it can serve as a map key.
 */
package com.solsadex.game.util;

/**
 * Mutable integer 2-D vector (map cells, pixels, sizes). Instance add/div/mul change this vector;
 * the static ones return a new vector.
 */
public class V2d {
	/**
	 * Shared instances: changing one through an instance add, div or mul changes it wherever it is
	 * used.
	 */
	public static final V2d V0 = new V2d(0), V4 = new V2d(4), V8 = new V2d(8), V32 = new V2d(32),
			V64 = new V2d(64), V96 = new V2d(96), V128 = new V2d(128);

	private int x;
	private int y;

	public V2d() {
	}

	public V2d(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Square vector (n, n). */
	public V2d(int n) {
		this(n, n);
	}

	public V2d(V2d v) {
		this(v.x, v.y);
	}

	/** Parses "N" (square) or "XxY", e.g. "64" or "64x-32". */
	public static V2d fromString(String s) {
		// Text after a second x is ignored, and a non-numeric part throws NumberFormatException.
		String[] p = s.trim().split("x");
		return p.length == 1 ? new V2d(Integer.parseInt(p[0])) : new V2d(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
	}

	public static V2d add(V2d a, V2d b) {
		return new V2d(a.x + b.x, a.y + b.y);
	}

	public static V2d add(V2d a, int n) {
		return new V2d(a.x + n, a.y + n);
	}

	/**
	 * Integer division truncates toward zero, so (-5, 5) / 2 gives (-2, 2).
	 */
	public static V2d div(V2d a, int n) {
		return new V2d(a.x / n, a.y / n);
	}

	public static V2d mul(V2d a, int n) {
		return new V2d(a.x * n, a.y * n);
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setXY(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void add(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public void add(V2d v) {
		add(v.x, v.y);
	}

	public void add(int n) {
		add(n, n);
	}

	public void div(int n) {
		x /= n;
		y /= n;
	}

	public void mul(int n) {
		x *= n;
		y *= n;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof V2d && ((V2d) o).x == x && ((V2d) o).y == y;
	}

	@Override
	public int hashCode() {
		// Equal vectors give equal hashes; (1, 0) and (0, 31) both hash to 31.
		return x * 31 + y;
	}

	@Override
	public String toString() {
		return x + "x" + y;
	}
}
