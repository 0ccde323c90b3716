/*
 * Builds one album from a fixed image folder with 120 x 120 thumbnails and slides enabled,
 * printing progress for each image, then exits the JVM.
 */
package se.dradedex.milenix;

public class AlbumTest {
	AlbumBean ab = new AlbumBean();

    public AlbumTest() {
		try {
			jbInit();
			ab.makeAlbum();
			System.exit(0);
		} catch(Exception e) {
			e.printStackTrace();
		}
    }

    public static void main(String[] args) {
    }


	private void jbInit() throws Exception {
		ab.setDirectory("E:\\Kodak kameran\\Hundfjallet01\\landskap");
		ab.setThumbSize("120 x 120");
		ab.setSlides(true);
		
		// Start is printed without a newline so that Done finishes the same console line.
		ab.addAlbumBeanListener(new AlbumBeanListener() {
			public void imageProcessingStarted(AlbumBeanEvent e) {
				ab_imageProcessingStarted(e);
			}
			public void imageProcessingFinished(AlbumBeanEvent e) {
				ab_imageProcessingFinished(e);
			}
		});
	}


	void ab_imageProcessingStarted(AlbumBeanEvent e) {
		System.out.print("Processing " + e.directory + " (" +
			e.imageNum + "/" + e.imageSum + ")...");
	}


	void ab_imageProcessingFinished(AlbumBeanEvent e) {
		System.out.println("Done");
	}
}
