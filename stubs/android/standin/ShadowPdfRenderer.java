/*
 * Stand-in for the platform's PDF engine behind android.graphics.pdf.PdfRenderer, which Robolectric
 * does not implement: a shadow that hands the work to Apache PDFBox. Only what the project calls.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer realRenderer;
    private PDDocument document;
    private PdfRenderer.Page currentPage;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        byte[] bytes;
        // A duplicate is read and closed, so the caller's descriptor stays open, as on a device.
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(input.dup())) {
            bytes = in.readAllBytes();
        }
        try {
            document = Loader.loadPDF(bytes);
        } catch (InvalidPasswordException e) {
            throw new SecurityException("password required or incorrect password");
        }
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (currentPage != null) throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        currentPage = Shadow.newInstance(PdfRenderer.Page.class,
                new Class<?>[] {PdfRenderer.class, int.class}, new Object[] {realRenderer, index});
        return currentPage;
    }

    @Implementation
    protected void close() throws IOException {
        // Unlike the platform's PdfRenderer, which throws IllegalStateException on close while a
        // page is still open or after the renderer is already closed, this stub checks neither
        // case, and openPage and getPageCount do not check for a closed renderer either.
        document.close();
    }

    @Implementation
    protected void finalize() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer renderer;
        private int index;
        private int width;
        private int height;

        @Implementation
        protected void __constructor__(PdfRenderer owner, int index) {
            this.renderer = Shadow.extract(owner);
            this.index = index;
            PDPage page = renderer.document.getPage(index);
            PDRectangle box = page.getCropBox();
            boolean turned = page.getRotation() % 180 != 0;
            width = Math.round(turned ? box.getHeight() : box.getWidth());
            height = Math.round(turned ? box.getWidth() : box.getHeight());
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        /** Draws the page over the bitmap's pixels, scaled to the bitmap. */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) throws IOException {
            // clip, transform and renderMode are ignored and the page always fills the whole
            // bitmap, which matches the platform only when clip and transform are both null; the
            // platform also rejects a bitmap that is not ARGB_8888, which this stub accepts.
            int w = destination.getWidth();
            int h = destination.getHeight();
            BufferedImage page = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = page.createGraphics();
            // PDFBox clears the target with the background first; transparent keeps the bitmap's pixels.
            g.setBackground(new java.awt.Color(0, 0, 0, 0));
            new PDFRenderer(renderer.document).renderPageToGraphics(index, g, (float) w / width, (float) h / height);
            g.dispose();

            int[] pixels = new int[w * h];
            destination.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage target = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            target.setRGB(0, 0, w, h, pixels, 0, w);
            Graphics2D over = target.createGraphics();
            over.setComposite(AlphaComposite.SrcOver);
            over.drawImage(page, 0, 0, null);
            over.dispose();
            target.getRGB(0, 0, w, h, pixels, 0, w);
            destination.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {
            renderer.currentPage = null;
        }

        @Implementation
        protected void finalize() {
        }
    }
}
