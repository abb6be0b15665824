/*
 * Static helpers for reading resources, loading images with a fallback, random numbers, decimal
 * digits and sorting.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class Util {
    
    private static Util instance = new Util();
    private static Random random = new Random();
    private Util() {}
    
    /**
     * Reads the whole resource in 1 KB chunks. Any failure, including a missing resource whose
     * null stream throws on read, returns null.
     */
    public static byte[] readResource(String path) {
        byte[] bytes = null;
        try {
            InputStream is = instance.getClass().getResourceAsStream(path);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            bytes = baos.toByteArray();
            is.close();
        } catch (Exception ignored) {
        }
        return bytes;
    }
    
    /**
     * Never returns null. If loading fails, a blank 1x1 image is returned, which
     * GameScreen.drawSplash detects by its width.
     */
    public static  Image loadImage(final String path) {
        Image img;
        try {
            img = Image.createImage(path);
        } catch(Exception ex) {
            img = Image.createImage(1,1);
        }
        return img;
    }
    
    public static int randomInt(final int maxValue) {
        if (maxValue <= 0) {
            return 0;
        }
        // The result lies in 0 to maxValue-1. For example, -17 % 5 is -2, which is negated to 2.
        int n = random.nextInt() % maxValue;
        if (n < 0) {
            n = -n;
        }
        return n;
    }
    
    
    /**
     * Gives the decimal digit at pos counting from the right, starting at 0. For example,
     * digitAt(4725, 2) divides twice to 47, and 47 % 10 gives 7.
     */
    public static int digitAt(int n, int pos) {
        int i = 0;
        while (i < pos) {
            n /= 10;
            i++;
        }
        return n % 10;
    }
    
    
    
    /**
     * Insertion sort in place, largest first. For example, [3,5,1] becomes [5,3,1]. Equal values
     * are never swapped.
     */
    public static void sortDescending(int[] a) {
        for (int i = 0, n = a.length; i < n; i++) {
            for (int j = i; j > 0 && a[j - 1] < a[j]; j--) {
                swap(a, j, j - 1);
            }
        }
    }
    
    
    private static void swap(final int[] a,final int i,final int j) {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }
}
