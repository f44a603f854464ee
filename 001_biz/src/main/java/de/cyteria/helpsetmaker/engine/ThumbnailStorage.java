package de.cyteria.helpsetmaker.engine;

import biz.wellenex.quarterback.swing.ImageMixer;
import biz.wellenex.quarterback.util.AsyncEventDispatcher;

import de.cyteria.helpsetmaker.util.ImageRescaler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.Timer;

/**	Store thumbnails of a bin-directory, that is a directory with project-images.
  *	The thumbnails store by ThumbnailStorage will be in the reduced directory
  *	which is provided by ImageLibrary.<br>
  *	ThumbnailStorage is optimised for storage and retrieval of a set of
  *	thumbnails, which all have the same size. Retrieval of a thumbnail is
  *	usually done with the Icon returned by getThumnail(). If an image is larger
  *	than the thumbnail area, a smaller copy is generated and saved. The thumbnail
  *	is put on a transparent area of the thumbnail size. If the image is smaller
  *	it will be also put on the transparent background, with the upper left
  *	corner in the upper left.
  */
public class ThumbnailStorage {

	// maybe last modified date tracking is only useful for small images, which
	// are currently not stored?

	private ImageLibrary imagelibrary;
	private ProjectEngine peng;

	private ImageRescaler imagerescaler;
	private Map cache;

	private Set dispatchedcreationset;

	private int thumbnailsize;
	private BufferedImage background = null;
	private Icon backgroundicon;

	private Timer changeinformtimer;

	// This variable should not be set to true in production mode, because
	// then getThumbnail() does not create any thumbnails by itself.
	private boolean externalthumbnailcreationmode;

	public ThumbnailStorage(ImageLibrary library, ProjectEngine peng) {
		this.imagelibrary = library;
		this.peng = peng;

		// Entries are weak on the file id key and may disappear once the caller drops that string,
		// which only causes a reload. Synchronized because the async dispatch thread fills the map
		// while the caller reads it.
		cache = Collections.synchronizedMap(new WeakHashMap());
		dispatchedcreationset = Collections.synchronizedSet(new HashSet());

		imagerescaler = new ImageRescaler();

		setThumbnailSize(100);

		changeinformtimer = new Timer(1000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ThumbnailStorage.this.peng.fireImagePropertyChange();
			}
		});
		// One-shot timer, so a burst of finished thumbnails gives a single image property change
		// about a second later rather than one per image.
		changeinformtimer.setRepeats(false);

		externalthumbnailcreationmode = false;
	}

	/**	If external thumbnails mode is set, no thumbail is searched, which
	  *	has not appeared in setThumbnail().
	  */
	public void setExternalThumbnailCreationMode(boolean externalthumbcreationmode) {
		this.externalthumbnailcreationmode = externalthumbcreationmode;
	}

	public boolean isExternalThumbnailCreationMode() {
		return externalthumbnailcreationmode;
	}

	public void setThumbnailSize(int size) {

		// Zero, negative or unchanged sizes are ignored, so the cache survives a repeated call
		// with the current size.
		if ( size <= 0 || size == thumbnailsize )
			return;

		this.thumbnailsize = size;

		// create an empty icon of the required thumbnailsize
		background = new BufferedImage(thumbnailsize, thumbnailsize, BufferedImage.TYPE_INT_ARGB);
		// Every cached icon is laid over this background, so the old icons have the old size and
		// must be dropped below.
		backgroundicon = new ImageIcon(background);

		// empty chache
		cache.clear();
	}

	/**	@return last thumbnail size set with setThumbnailSize()
	  *	or default thumbnailsize.
	  */
	public int getThumbnailSize() {
		return thumbnailsize;
	}

	/** 	Insert a thumbnail image, which has been created externally.
	  *	@param fileid file id in ImageInfoBox.
	  * @param thumbnail a BufferedImage with size equal or less the thumbnail size
	  */
	public void setThumbnail(final String fileid, BufferedImage thumbnail) {
		// External thumbnails are accepted only in external mode, because otherwise loadThumbnail
		// would compete for the same cache entries.
		if ( !externalthumbnailcreationmode )
			throw new IllegalStateException("error.noexternalthumbnailcreationmode");

		putThumbnailInCache(fileid, thumbnail);

		changeinformtimer.start();
	}

	/**	@param fileid file id in ImageInfoBox.
	  * @return icon with thumbnail image
	  */
	public Icon getThumbnail(final String fileid) {
		Icon retval = (Icon) cache.get(fileid);

		if ( retval == null ) {

			// In external mode a missing thumbnail stays blank until setThumbnail() supplies it.
			if ( !externalthumbnailcreationmode ) {

				// if retval is null create or load the image in the background

				if ( !dispatchedcreationset.contains (fileid) ) {

					// Marked before dispatch so repeated paints do not queue the same file again;
					// the mark is cleared in loadThumbnail's finally block, so a failed load is
					// retried on the next request.
					dispatchedcreationset.add(fileid);

					// loadThumbnail() hands the work over to the async dispatch thread.

					loadThumbnail(fileid);

				}
			}

			// The blank transparent icon keeps cells at full thumbnail size until the real
			// thumbnail arrives.
			return backgroundicon;
		}

		return retval;
	}


	/** 	Insert a thumbnail image, which has been created by either
	  *	loadThumbnail() or setThumbnail().
	  *	@param fileid file id in ImageInfoBox.
	  * @param thumbnail a BufferedImage with size equal or less the thumbnail size
	  */
	private void putThumbnailInCache(String fileid, BufferedImage thumbnail) {
		// Null input, for example an unreadable file, and images larger than the current size are
		// dropped without caching.
		if( thumbnail == null
		||  thumbnail.getWidth() > thumbnailsize
		||  thumbnail.getHeight() > thumbnailsize
		)
			return;

		cache.put(fileid,
			new ImageIcon(ImageMixer.overlayBufferedImages(
					new BufferedImage[] {background, thumbnail}, 0, 0))
		);
	}

	private void loadThumbnail(final String fileid) {

		// Re-enters itself on the async dispatch thread so file I/O and rescaling never run on the
		// caller's thread.
		if ( !AsyncEventDispatcher.isAsyncDispatchThread() ) {
			AsyncEventDispatcher.invokeLater(new Runnable() {
				@Override
				public void run() {
					loadThumbnail(fileid);
				}
			});
			return;
		}

		try {
			int width = imagelibrary.getWidth(-1, fileid);
			int height = imagelibrary.getHeight(-1, fileid);

			// A negative size means no dimensions are known; nothing is cached.
			if ( width < 0 || height < 0 )
				return;

			if ( width <= thumbnailsize && height <= thumbnailsize ) {

				// retrieve the original image, it is already a thumnail
				putThumbnailInCache(fileid, ImageIO.read(new File(imagelibrary.getLocalFilename(fileid))));
			} else {

				// create the thumbnail
				// (there might be extra thumnails in the image information box
				// to avoid rescaling the image)

				String thumbdir = imagelibrary.getThumbnailDir();

				// create a filename, where the thumbnail is placed

				String thumbfilename = imagelibrary.getThumbname(fileid);

				if ( thumbfilename == null )
					return;

				// The size is part of the name, so each size has its own file, for example
				// thumbname "foo" at size 100 gives "foo_100.jpg". The file is reused only while
				// its timestamp is not older than the image's.
				File thumbfile = new File(thumbdir + File.separator + thumbfilename + "_" + thumbnailsize + ".jpg");

				// get last modified date of image, so the thumbnail keeps the same
				long origmodified = imagelibrary.getTimestamp(fileid);

				// if the thumbnail exists and is younger than the image, retrieve this

				if ( thumbfile.exists() && thumbfile.lastModified() >= origmodified ) {

					// retrieve thumbnail image
					putThumbnailInCache(fileid, ImageIO.read(thumbfile));

				} else {
					// create thumbnail on the basis of the original image
					imagerescaler.copyRescaledImage(
						imagelibrary.getLocalFilename(fileid),
						thumbdir, thumbfile.getName(),
						width, height, thumbnailsize, thumbnailsize,
						8
					,0.01f
					);

					// set lastModifiedDate to value of image
					if ( origmodified > 0 )
						thumbfile.setLastModified(origmodified);

					putThumbnailInCache(fileid, imagerescaler.getResultImage());
				}
			}

			// paint notification
			changeinformtimer.start();

		} catch ( IOException ioe ) {
			ioe.printStackTrace();
		} finally {
			// Always runs, including on early return, so the file can be requested again.
			dispatchedcreationset.remove(fileid);
		}
	}

}
