import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Provides support for a hybrid image cache to reduce out-of-memory errors
 * on devices that can't handle holding a complete set of images in
 * memory.
 */
public class ImageUtil {
	//
	// Startup Constants
	//

	/**
	 * Total number of pixels (uncompressed) that the cache
	 * will attempt to store.  If an additional load would exceed
	 * the threshold, old entries are evicted as necessary.
	 * Note that actual memory usage is probably higher.
	 */
	public static int maxPixels = Integer.MAX_VALUE;

	/**
	 * Indicates that images should not be automatically cached.
	 * This only takes effect when images are loaded with the
	 * loadImage() method.
	 */
	public static boolean noCache = false;

	/**
	 * True indicates that images should be evicted based on access
	 * time.  False indicates an (area / usage) algorithm.
	 */
	public static boolean useLastAccess = false;

	/**
	 * Indicates whether a low-memory situation should clear
	 * the entire cache (true) or just the smallest images (false)
	 */
	public static boolean purgeOnOverflow = false;

	/**
	 * Specifies the minimum amount of free memory to
	 * maintain before purging images; 0 disables the check.
	 */
	public static int minFreeMemory = 0;

	private static Hashtable imageIndex = new Hashtable();
	private static Hashtable nameIndex = new Hashtable();

	private static Runtime runtime = Runtime.getRuntime();

	/**
	 * Reference to the most recently used cached image.
	 */
	private static ImageUtil head;

	/**
	 * Access time counter.
	 */
	public static int accessClock;

	/**
	 * Keep track of the total pixels loaded so we know when
	 * to start releasing images.
	 */
	private static int usedPixels;

	/**
	 * Reference to an image that represents the real one
	 */
    public Image placeholder;

    /**
     * The real image only exists when the image is loaded
     */
    public Image image;

    /**
     * Keep track of the path so we can reload as needed
     */
    public String path;

    /**
     * How much memory the image uses (uncompressed) is
     * proportional to width and height.
     */
    public int width, height;

    /**
     * Information about last access for determining which
     * images to throw out while loading new ones, to keep
     * the total number of pixels to a minimum.
     */
    public int lastAccess;

    public ImageUtil next;

    /**
     * Create an image for the given path.  Everytime
     * this method is called for the same path,
     * the same reference is returned.
     */
	public static Image loadImage(String path) throws IOException {
		// return any existing image object for the specified path
		ImageUtil rec = (ImageUtil) nameIndex.get(path);
		if (rec != null) {
			return rec.placeholder;
		}

		// otherwise load the image
		rec = new ImageUtil(path);

		// if there is enough memory to create it, preload the image
        if (!noCache && hasRoom(rec)) {
        	loadIntoCache(rec);
        }

		// add to hashtable for reuse
        nameIndex.put(path,rec);

        // add the new image to the hashtable
        imageIndex.put(rec.placeholder, rec);

		return rec.placeholder;
	}

	/**
	 * See Image.createImage() --
	 * Any request for a blank image is never cached.
	 */
	public static Image createBlankImage(int width, int height) {
		return Image.createImage(width, height);
	}

	/**
	 * See Image.createImage() --
	 * Any request for an image created from a byte buffer is never cached.
	 */
	public static Image createImageFromBytes( byte[] imageData, int imageOffset, int imageLength) {
		return Image.createImage(imageData, imageOffset, imageLength);
	}

	/**
	 * See Graphics.drawImage() --
	 */
	public static void drawImage(Graphics c, Image source, int x, int y, int anchor) {
		ImageUtil rec = ensureLoaded(source);

		if (rec == null)
			c.drawImage(source,x,y,anchor);
		else
			c.drawImage(rec.image, x, y,anchor);
	}

	/**
	 * Get image width without loading the image.
	 */
	public static int getImageWidth(Image source) {
		ImageUtil rec = (ImageUtil) imageIndex.get(source);

		if (rec == null)
			return source.getWidth();

		return rec.width;
	}

	/**
	 * Get image height without loading the image.
	 */
	public static int getImageHeight(Image source) {
		ImageUtil rec = (ImageUtil) imageIndex.get(source);

		if (rec == null)
			return source.getHeight();

		return rec.height;
	}

    /**
     * See Image.getGraphics() --
     * this method can be called for cached or non-cached
     * images.
     */
	public static Graphics getGraphics(Image source) throws IllegalStateException {
		ImageUtil rec = ensureLoaded(source);

		if (rec == null)
			return source.getGraphics();

		return rec.image.getGraphics();
	}

	/**
	 * Create a cache record for the image at the given path,
	 * reading only its dimensions.
	 */
	public ImageUtil(String path) throws IOException {
		// initialize key components
		this.path = path;
		this.placeholder = Image.createImage(1,1);

		// image dimensions are in the header of the png file
		try {
			DataInputStream din = new DataInputStream(getClass().getResourceAsStream(this.path));
			din.skip(16);
			this.width = din.readInt();
			this.height = din.readInt();
			din.close();
		} catch (Exception e) {
			throw new IOException();
		}
	}

	/**
	 * Make sure that the image of the given record exists in memory.
	 * If the image was already loaded, return it.  If not, try to
	 * load it.  If we're out of memory, unload the appropriate image
	 * and try again until successful.
	 */
	public static ImageUtil ensureLoaded(Image source) {
		ImageUtil rec = (ImageUtil) imageIndex.get(source);
		if (rec == null) {
			return null;
		}

		// try to load the image if not there already
		if (rec.image == null) {
			// an image that does not fit even in an empty cache is loaded all the same
			while (!hasRoom(rec) && head != null) {
				evictLeastUsed();
			}

			while (!loadIntoCache(rec))  {
				if (head == null) {
					// nothing left to evict: memory is out
					throw new OutOfMemoryError();
				}
				if (purgeOnOverflow) {
					evictAll();
				} else {
					evictLeastUsed();
				}
				System.gc();
			}
		}

		rec.lastAccess = accessClock;
		if (useLastAccess) {
			accessClock++;
		}

		return rec;
	}

	/**
	 * Load the image of the given record into the cache.
	 * Returns false only when loading ran out of memory.
	 */
	private static boolean loadIntoCache(ImageUtil rec) {
		if (rec.image != null) {
			// already loaded
			return true;
		}

		try {
			System.out.println("adding to cache: "+rec.path+"("+(rec.width * rec.height)+")");
			rec.image = Image.createImage(rec.path);
			usedPixels += rec.width * rec.height;
			System.out.println("UsedPixels: "+usedPixels+" / "+maxPixels);

			// add to cache
			rec.next = head;
			head = rec;

			return true;
		} catch (OutOfMemoryError e) {
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			// bizarre problem
			return true;
		}
	}

	/**
	 * Deallocate resource associated with a single image.
	 */
	private static void evict(ImageUtil rec) {
		if (rec.image != null) {

			if (rec != head) {
				ImageUtil cur = head;
				while (cur.next != null) {
					if (cur.next == rec) {
						cur.next = rec.next;
						break;
					}
					cur = cur.next;
				}
			} else {
				// evicting the head of the list
				head = head.next;
			}

			rec.image = null;
			usedPixels -= rec.width * rec.height;
			System.out.println("removed from cache: "+rec.path+"("+(rec.width * rec.height)+")");
			System.out.println("UsedPixels: "+usedPixels+" / "+maxPixels);
		}
	}

	/**
	 * Evict all images from memory.
	 */
	public static void evictAll() {
		while (usedPixels > 0) {
			evictLeastUsed();
		}
	}

	/**
	 * Find an image that is relatively un-used, and unload it.
	 * The only way to do this is to go through the entire list.
	 */
	private static void evictLeastUsed() {
		int lowestPriority = Integer.MAX_VALUE;
		ImageUtil lowestPriorityRecord = null;
		ImageUtil rec = head;

		while (rec != null) {
			// calculate priority and compare
			int recPriority = priority(rec);
			if (recPriority < lowestPriority) {
				lowestPriority = recPriority;
				lowestPriorityRecord = rec;
			}
			rec = rec.next;
		}

		// remove the lowest priority image, if any image was loaded
		if (lowestPriorityRecord != null) {
			evict(lowestPriorityRecord);
		}
	}

	/**
	 * Determine if there is enough room for the image of
	 * the given record.
	 */
	private static boolean hasRoom(ImageUtil rec) {
		// first check the amount of free memory, if a minimum is set
		if (minFreeMemory > 0 && runtime.freeMemory() < minFreeMemory) {
			System.gc();
			if (runtime.freeMemory() < minFreeMemory) {
				return false;
			}
		}

		return usedPixels + rec.width * rec.height <= maxPixels;
	}

	/**
	 * Determine the priority of an image, given width, height, and last access.
	 */
	private static int priority(ImageUtil rec) {
		if (useLastAccess) {
			// lowest access time has the lowest priority
			return rec.lastAccess;
		}
		// smallest usage has the lowest priority
		return ((rec.width * rec.height) << 10) / (accessClock - rec.lastAccess + 1);
	}

	public static void drawRegion(Graphics graphics, Image source, int xSrc, int ySrc, int width, int height, int transform, int x, int y, int anchor)
	{
		ImageUtil rec = ensureLoaded(source);

		if (rec == null) {
			graphics.drawRegion(source,xSrc,ySrc,width,height,transform,x,y,anchor);
		} else {
			graphics.drawRegion(rec.image,xSrc,ySrc,width,height,transform,x,y,anchor);
		}
	}
}
