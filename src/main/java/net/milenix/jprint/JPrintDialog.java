/*
 * Modal dialog that prints album images several to a page. Each time it is shown, setVisible
 * collects the images: the explorer's selection, or else the included items of the current folder,
 * keeping only those with a displayable image. Print is enabled only if any remain. print picks
 * the grid for the chosen count, runs the platform print dialog, then prints on a SwingWorker
 * thread. ImagesPrintable draws each requested page, loading that page's images at a size derived
 * from the cell and keeping them while the printer asks for the same page again.
 */
package net.milenix.jprint;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * Prints the selected images, or all images of the current folder when none is selected, laid
 * out in a grid of a chosen number of images per page, optionally with their file names.
 */
public class JPrintDialog extends JDialog {

    /**
     * Images per page and the grid (columns x rows) used for it.
     */
    private static final int[][] LAYOUTS = {{1, 1, 1}, {2, 1, 2}, {4, 2, 2}, {6, 2, 3}, {9, 3, 3}, {12, 3, 4}};

    private final MileNixContext context;
    private final JComboBox<Integer> perPage = new JComboBox<>();
    private final JCheckBox printNames = new JCheckBox(Msg.get("print.printFileNames"));
    private final JLabel countLabel = new JLabel();
    private final JButton printButton = new JButton(Msg.get("print.print"));
    /**
     * Null until the first page setup or print; getPageFormat fills it with the printer's default
     * page.
     */
    private PageFormat pageFormat;
    /**
     * Refilled on each show; print hands the job a copy, so the job keeps its own list.
     */
    private List<AlbumObject> images = new ArrayList<>();

    public JPrintDialog(MileNixContext context) {
        super(context.getFrame(), true);
        this.context = context;
        for (int[] layout : LAYOUTS) {
            perPage.addItem(layout[0]);
        }
        // The autoboxed 4 matches the item added from the {4, 2, 2} layout, so four per page is
        // the starting choice.
        perPage.setSelectedItem(4);
        printNames.setSelected(true);

        JPanel options = new JPanel(new GridLayout(0, 2, 8, 6));
        options.add(new JLabel(Msg.get("print.imagesPerPage")));
        options.add(perPage);
        options.add(new JLabel());
        options.add(printNames);
        JButton pageSetup = new JButton(Msg.get("print.pageSetup"));
        // pageDialog returns the passed format unchanged when the user cancels, so cancelling
        // keeps the previous setup.
        pageSetup.addActionListener(e -> pageFormat = PrinterJob.getPrinterJob().pageDialog(getPageFormat()));
        options.add(countLabel);
        options.add(pageSetup);

        JButton cancel = new JButton(Msg.get("cancel"));
        cancel.addActionListener(e -> setVisible(false));
        printButton.addActionListener(e -> print());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(printButton);
        buttons.add(cancel);

        JPanel content = new JPanel(new BorderLayout(0, 12));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
        content.add(options, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(printButton);
        pack();
    }

    private PageFormat getPageFormat() {
        if (pageFormat == null) {
            pageFormat = PrinterJob.getPrinterJob().defaultPage();
        }
        return pageFormat;
    }

    /**
     * Picks the images to print each time the dialog opens.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            images = findImages();
            countLabel.setText(Msg.get("print.imageCount", images.size()));
            // With nothing to print the button is disabled, so print is not started for an empty
            // list from this button.
            printButton.setEnabled(!images.isEmpty());
            pack();
        }
        super.setVisible(visible);
    }

    private List<AlbumObject> findImages() {
        MileNixExplorer explorer = context.getFrame().albumExplorer;
        List<AlbumObject> selected = explorer.explorer.listSelectedAlbumObjects();
        // An empty selection falls back to the current folder; with no current folder the empty
        // selection stays and nothing can be printed.
        if (selected.isEmpty() && explorer.getCurrentFolder() != null) {
            selected = explorer.getCurrentFolder().getChildren(true).stream()
                    .filter(AlbumObject::isIncluded)
                    .collect(Collectors.toList());
        }
        return selected.stream().filter(AlbumObject::hasDisplayableImage).collect(Collectors.toList());
    }

    private void print() {
        int n = (Integer) perPage.getSelectedItem();
        // The single-image layout is the fallback if no entry matches; the combo box holds only
        // counts taken from LAYOUTS.
        int[] layout = LAYOUTS[0];
        for (int[] l : LAYOUTS) {
            if (l[0] == n) {
                layout = l;
            }
        }
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName(getTitle());
        job.setPrintable(new ImagesPrintable(new ArrayList<>(images), layout[1], layout[2], printNames.isSelected()), getPageFormat());
        // False means the user cancelled the print dialog, and this dialog stays open.
        if (!job.printDialog()) {
            return;
        }
        setVisible(false);
        // Printing loads and draws every image, so it runs off the event thread; done runs back on
        // it.
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws PrinterException {
                job.print();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (Exception ex) {
                    // get wraps a failure of doInBackground in an ExecutionException, so its
                    // cause, such as the PrinterException, is the one shown.
                    Debug.showErrorDialog(getOwner(), ex.getCause() != null ? ex.getCause() : ex);
                }
            }
        }.execute();
    }

    /**
     * Lays the images out in a grid of columns x rows per page, each scaled to fit its cell.
     */
    static class ImagesPrintable implements Printable {
        private static final double CELL_GAP = 12;
        private final List<AlbumObject> images;
        private final int columns;
        private final int rows;
        private final boolean names;
        // The printer may ask for a page more than once; its images are loaded only once.
        private int cachedPage = -1;
        private final Map<AlbumObject, Image> cache = new HashMap<>();

        ImagesPrintable(List<AlbumObject> images, int columns, int rows, boolean names) {
            this.images = images;
            this.columns = columns;
            this.rows = rows;
            this.names = names;
        }

        @Override
        public int print(Graphics graphics, PageFormat pf, int pageIndex) throws PrinterException {
            int perPage = columns * rows;
            // A page exists while its first index is inside the list. With 10 images at 4 per
            // page, pages 0 to 2 start at 0, 4 and 8, and page 3 would start at 12, so it is
            // NO_SUCH_PAGE. An empty list has no pages.
            if (pageIndex * perPage >= images.size()) {
                return NO_SUCH_PAGE;
            }
            // Moving to another page drops the previous page's images, so at most one page of
            // images is held.
            if (pageIndex != cachedPage) {
                cache.clear();
                cachedPage = pageIndex;
            }
            Graphics2D g = (Graphics2D) graphics;
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.translate(pf.getImageableX(), pf.getImageableY());
            // Imageable width less the gaps between columns, split evenly: 468 points over 2
            // columns gives (468 - 12) / 2 = 228 per cell.
            double cellW = (pf.getImageableWidth() - CELL_GAP * (columns - 1)) / columns;
            double cellH = (pf.getImageableHeight() - CELL_GAP * (rows - 1)) / rows;
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 8));
            FontMetrics fm = g.getFontMetrics();
            // Room kept at the bottom of each cell for the file name; 0 when names are not
            // printed.
            int captionH = names ? fm.getHeight() + 2 : 0;

            for (int i = 0; i < perPage; i++) {
                int index = pageIndex * perPage + i;
                if (index >= images.size()) {
                    break;
                }
                AlbumObject ao = images.get(index);
                // Cells fill row by row: with 2 columns, i = 3 lands in column 1 of row 1.
                double x = (i % columns) * (cellW + CELL_GAP);
                double y = (i / columns) * (cellH + CELL_GAP);
                Image im = load(ao, cellW, cellH);
                // A missing or not yet measurable image (width -1 or 0) leaves the cell empty, but
                // its name is still printed.
                if (im != null && im.getWidth(null) > 0) {
                    double iw = im.getWidth(null);
                    double ih = im.getHeight(null);
                    // The smaller ratio keeps the aspect ratio and fits both the cell width and
                    // the height above the caption; the image is then centred in that area.
                    double scale = Math.min(cellW / iw, (cellH - captionH) / ih);
                    int dw = (int) (iw * scale);
                    int dh = (int) (ih * scale);
                    g.drawImage(im, (int) (x + (cellW - dw) / 2), (int) (y + (cellH - captionH - dh) / 2), dw, dh, null);
                }
                if (names) {
                    String name = ao.getName();
                    g.setColor(java.awt.Color.black);
                    // The caption is centred, and its baseline sits one descent above the cell
                    // bottom, inside the space kept by captionH.
                    g.drawString(name, (int) (x + (cellW - fm.stringWidth(name)) / 2), (int) (y + cellH - fm.getDescent()));
                }
            }
            return PAGE_EXISTS;
        }

        private Image load(AlbumObject ao, double cellW, double cellH) {
            // A loader that returns null records no entry in the HashMap, so an image that failed
            // to load is tried again the next time the page is asked for.
            return cache.computeIfAbsent(ao, key -> {
                try {
                    // Three image pixels per printer point gives about 216 dpi.
                    return key.loadImage(true, new Dimension((int) (cellW * 3), (int) (cellH * 3)));
                } catch (IOException ex) {
                    ex.printStackTrace(System.err);
                    return null;
                }
            });
        }
    }
}
