/**
 * Mutable integer x, y pair; the no-argument constructor gives the origin.
 */
class Point {
	int x,y;
	Point () {
		this (0,0);
	}
	Point (int x, int y) {
		this.x = x;
		this.y = y;
	}
}
