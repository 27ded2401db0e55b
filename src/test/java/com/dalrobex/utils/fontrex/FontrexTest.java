/*
 * End-to-end JUnit tests that run Fontrex.main, and TTFConverter.main, on a DejaVu TrueType font,
 * write each export format into a temporary folder, and read the output back. Reading back goes
 * either through the same transformers as an importer (load) or by decoding the bytes and pixels
 * by hand (readCustom, readVFont, imageShape). Every check ends by turning glyphs into sorted sets
 * of pixel keys measured from the same corner, so that glyphs placed differently in their cells
 * still compare equal. A fresh TemporaryFolder per test holds all inputs and outputs. Error runs
 * go to a child JVM, because Fontrex ends the JVM on error.
 */
package com.dalrobex.utils.fontrex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrobex.utils.fontrex.trasformer.AbstractTransformer;
import com.dalrobex.utils.fontrex.trasformer.FontpressTransformer;
import com.dalrobex.utils.fontrex.trasformer.TransformerFactory;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FontrexTest {
    /**
     * The tests need these DejaVu files at these exact system paths; FONT is the font used for the
     * reference charset, and SERIF gives glyphs that differ from it.
     */
    static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    static final String SERIF = "/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf";

    /**
     * JUnit makes a new folder before each test and deletes it afterwards, so files with the same
     * name in different tests never collide.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only builds a path under the temporary root and creates nothing; subdirectories such as
     * "out/" are left for the exporter or converter to make.
     */
    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private String textFile(String name, String text) throws IOException {
        File file = new File(tmp.getRoot(), name);
        // Files.write replaces any existing file, so a symbols file always holds exactly the given
        // UTF-8 text.
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file.getPath();
    }

    /** Runs one importer as Fontrex does, on the charset built so far. */
    private static AbstractCharset load(AbstractCharset charset, String format, String... options) {
        // Mirrors one -im step: configure with the options, then process onto the charset so far;
        // a null charset starts a new one, and a non-null one is merged into.
        AbstractTransformer transformer = TransformerFactory.createTransformer(format, false);
        transformer.configure(new Arguments(options));
        return transformer.process(charset, new ArrayList(), new ArrayList());
    }

    private static AbstractCharset ttf() {
        // The reference charset. It has no symbols file, so it holds the default set, and
        // imgExportDrawsOneCellASymbol expects 95 symbols from it.
        return load(null, "ttf", "-ttf", FONT, "-size", "12");
    }

    /** Each glyph's opaque pixels: x from the glyph's left edge, y from the top of its charset's max bounds. */
    private static Map<Character, Set<String>> shapes(AbstractCharset charset) {
        return shapes(charset, false);
    }

    /** As above; with alphas, every pixel that isn't clear, with its alpha. */
    private static Map<Character, Set<String>> shapes(AbstractCharset charset, boolean alphas) {
        // TreeMap and TreeSet sort keys and pixels, so two maps compare equal whatever order the
        // glyphs were read or drawn in.
        Map<Character, Set<String>> res = new TreeMap<Character, Set<String>>();
        for (Iterator it = charset.getCharsIterator(); it.hasNext();) {
            Symbol sym = (Symbol) it.next();
            Rectangle ab = sym.getActualBounds();
            Set<String> shape = new TreeSet<String>();
            // The loop form y=-1; ++y<h visits 0 .. h-1, as in the other loops in this file.
            for (int y = -1; ++y < sym.getFontHeight();) {
                for (int x = -1; ++x < sym.getFontWidth();) {
                    int a = sym.getAlpha(x, y);
                    // Without alphas only fully opaque pixels count, so partial antialiased edges
                    // are ignored. The key keeps x relative to the glyph's actual left edge: a
                    // pixel at x=5 with ab.x=3 becomes "2,…". ab is read only once a pixel
                    // qualifies, so a glyph with no pixels gives an empty set even if its actual
                    // bounds are null.
                    if (alphas ? a != 0 : a == 0xFF) shape.add((x - ab.x) + "," + (y - sym.charsetMaxBounds.y) + (alphas ? "=" + a : ""));
                }
            }
            res.put(sym.getChar(), shape);
        }
        return res;
    }

    /** Opaque pixels of the image's columns x0 .. x0+w-1, measured from (cornerX, cornerY). */
    private static Set<String> imageShape(BufferedImage img, int x0, int w, int cornerX, int cornerY) {
        Set<String> shape = new TreeSet<String>();
        for (int y = -1; ++y < img.getHeight();) {
            for (int x = x0 - 1; ++x < x0 + w;) {
                // The unsigned shift leaves just the alpha byte, so only fully opaque pixels
                // match. Subtracting the corner puts the keys in the same frame as shapes().
                if (img.getRGB(x, y) >>> 24 == 0xFF) shape.add((x - cornerX) + "," + (y - cornerY));
            }
        }
        return shape;
    }

    /** Decodes a custom export: the .dat widths cut the strip into one cell a glyph. */
    private static Map<Character, Set<String>> readCustom(String png) throws IOException {
        DataInputStream dat = new DataInputStream(new FileInputStream(png + ".dat"));
        // The two header bytes are skipped unread; only the char string and the per-char widths
        // are used.
        dat.readUnsignedByte();
        dat.readUnsignedByte();
        String chars = dat.readUTF();
        // Holds one width byte per char, in the order of the char string.
        byte[] sizes = new byte[chars.length()];
        dat.readFully(sizes);
        dat.close();
        BufferedImage img = ImageIO.read(new File(png));
        Map<Character, Set<String>> res = new TreeMap<Character, Set<String>>();
        int offset = 0;
        for (int i = -1; ++i < sizes.length;) {
            // Cells sit side by side: widths 4 and 6 give columns 0..3 and 4..9. Each cell is
            // measured from its own left column and the image top, so the strip must start each
            // glyph at its actual left edge and put the max-bounds top at row 0.
            res.put(chars.charAt(i), imageShape(img, offset, sizes[i], offset, 0));
            offset += sizes[i];
        }
        // The widths must cover the strip exactly, with no gap and no trailing columns.
        assertEquals(offset, img.getWidth());
        return res;
    }

    /** Decodes a vfont file, checking its header against the charset, and draws its strokes back. */
    private static Map<Character, Set<String>> readVFont(String file, AbstractCharset expected) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        Rectangle max = expected.getMaxBounds();
        // The header must be the max height, then the max height minus 2.
        assertEquals(max.height, in.readUnsignedByte());
        assertEquals(max.height - 2, in.readUnsignedByte());
        String chars = in.readUTF();
        assertEquals(chars(expected), chars);
        int[] counts = new int[chars.length()];
        for (int i = -1; ++i < chars.length();) {
            Rectangle bounds = expected.getSymbolBounds(chars.charAt(i));
            // Each char's byte is its width plus 1, but a space counts as width 2 and so is
            // written as 3.
            assertEquals((chars.charAt(i) == ' ' ? 2 : bounds.width) + 1, in.readUnsignedByte());
        }
        // All stroke counts come together, one byte per char, before any stroke data.
        for (int i = -1; ++i < counts.length;) counts[i] = in.readUnsignedByte();
        Map<Character, Set<String>> res = new TreeMap<Character, Set<String>>();
        for (int i = -1; ++i < counts.length;) {
            Set<String> shape = new TreeSet<String>();
            for (int k = counts[i]; --k >= 0;) {
                // Each stroke is two bytes. The high nibble of "at" is x and its low nibble is y;
                // "len" packs width and height the same way. For example at=0x23 with len=0x31
                // fills "2,3", "3,3" and "4,3". Nibbles cap each coordinate and each size at 15.
                int at = in.readUnsignedByte();
                int len = in.readUnsignedByte();
                for (int x = -1; ++x < len >> 4;) {
                    for (int y = -1; ++y < (len & 15);) shape.add(((at >> 4) + x) + "," + ((at & 15) + y));
                }
            }
            res.put(chars.charAt(i), shape);
        }
        // The file must end right after the last stroke, with no trailing bytes.
        assertEquals(-1, in.read());
        in.close();
        return res;
    }

    private static void assertGlyphs(Map<Character, Set<String>> expected, Map<Character, Set<String>> actual) {
        // Comparing key sets first catches missing or extra glyphs; the per-char message then
        // names the glyph whose pixels differ.
        assertEquals(expected.keySet(), actual.keySet());
        for (Character ch : expected.keySet()) assertEquals("'" + ch + "'", expected.get(ch), actual.get(ch));
    }

    private static String chars(AbstractCharset charset) {
        StringBuffer sb = new StringBuffer();
        // The string follows iterator order, which lets tests check both the selection of chars
        // and their order.
        for (Iterator it = charset.getCharsIterator(); it.hasNext();) sb.append(((Symbol) it.next()).getChar());
        return sb.toString();
    }

    @Test
    public void ttfToFontpressAndBack() throws Exception {
        String sf = textFile("chars.txt", "Hgq!|\n");
        Fontrex.main(new String[] {"-im", "ttf", "-ttf", FONT, "-size", "12", "-sf", sf, "-ex", "fontpress", "-file", path("a.png")});

        AbstractCharset expected = load(null, "ttf", "-ttf", FONT, "-size", "12", "-sf", sf);
        // The symbols file "Hgq!|\n" gives "!Hgq|": the chars come out in ascending code order and
        // the newline is not taken.
        assertEquals("!Hgq|", chars(expected));
        assertGlyphs(shapes(expected), shapes(load(null, "fontpress", "-file", path("a.png"))));
    }

    @Test
    public void ifontRoundTrip() {
        Fontrex.main(new String[] {"-im", "ttf", "-ttf", FONT, "-size", "12", "-ex", "ifont", "-file", path("a.ifont")});

        assertGlyphs(shapes(ttf()), shapes(load(null, "ifont", "-file", path("a.ifont"))));
    }

    @Test
    public void vfontStrokesCoverEachGlyph() throws Exception {
        Fontrex.main(new String[] {"-im", "ttf", "-ttf", FONT, "-size", "12", "-ex", "vfont", "-file", path("a.vfont")});

        AbstractCharset expected = ttf();
        assertGlyphs(shapes(expected), readVFont(path("a.vfont"), expected));
    }

    @Test
    public void mergedCharsComeFromTheFontpressFile() throws Exception {
        // Makes a full fontpress sprite to merge from.
        Fontrex.main(new String[] {"-im", "ttf", "-ttf", FONT, "-size", "12", "-ex", "fontpress", "-file", path("f.png")});
        String sf = textFile("s.txt", "AB");
        // Starts from the TTF import, then takes only A and B from the fontpress file and exports
        // the result. The font is the same, so the shapes still match ttf().
        Fontrex.main(new String[] {"-im", "ttf", "-ttf", FONT, "-size", "12",
                "-im", "fontpress", "-file", path("f.png"), "-sf", sf, "-ex", "fontpress", "-file", path("m.png")});

        AbstractCharset merged = load(null, "fontpress", "-file", path("m.png"));
        assertGlyphs(shapes(ttf()), shapes(merged));
        BufferedImage img = ImageIO.read(new File(path("m.png")));
        // Cells are laid out left to right in iterator order, each 4 px wider than the max bounds.
        int cellWidth = ttf().getMaxBounds().width + 4;
        int cell = 0;
        for (Iterator it = merged.getCharsIterator(); it.hasNext(); cell++) {
            char ch = ((Symbol) it.next()).getChar();
            // Opaque pixels in the cells of the chars taken from the fontpress file must be opaque
            // white, and those in every other cell opaque yellow. Hex strings make a failure
            // readable.
            int color = "AB".indexOf(ch) >= 0 ? 0xffffffff : 0xffffff00;
            for (int y = -1; ++y < img.getHeight();) {
                for (int x = cell * cellWidth - 1; ++x < (cell + 1) * cellWidth;) {
                    int rgb = img.getRGB(x, y);
                    if (rgb >>> 24 == 0xFF) assertEquals("'" + ch + "'", Integer.toHexString(color), Integer.toHexString(rgb));
                }
            }
        }
    }

    @Test
    public void mergedCharsetExportsToEveryFormat() throws Exception {
        Fontrex.main(new String[] {"-im", "ttf", "-ttf", FONT, "-size", "12", "-ex", "fontpress", "-file", path("f.png")});
        // Each -ex takes the -file that follows it, so a single run writes all three formats from
        // the same merged charset.
        Fontrex.main(new String[] {"-im", "ttf", "-ttf", FONT, "-size", "12",
                "-im", "fontpress", "-file", path("f.png"), "-sf", textFile("s.txt", "AB"),
                "-ex", "ifont", "-file", path("m.ifont"), "-ex", "custom", "-file", path("m.png"), "-ex", "vfont", "-file", path("m.vfont")});

        AbstractCharset expected = ttf();
        assertGlyphs(shapes(expected), shapes(load(null, "ifont", "-file", path("m.ifont"))));
        assertGlyphs(shapes(expected), readCustom(path("m.png")));
        assertGlyphs(shapes(expected), readVFont(path("m.vfont"), expected));
    }

    @Test
    public void rafRoundTripKeepsPixelsAndOffsets() throws Exception {
        Fontrex.main(new String[] {"-im", "ttf", "-ttf", FONT, "-size", "12", "-ex", "raf", "-file", path("a.raf")});
        Fontrex.main(new String[] {"-im", "raf", "-file", path("a.raf"), "-ex", "fontpress", "-file", path("b.png")});

        Map<Character, Set<String>> expected = shapes(ttf());
        assertGlyphs(expected, shapes(load(null, "raf", "-file", path("a.raf"))));
        assertGlyphs(expected, shapes(load(null, "fontpress", "-file", path("b.png"))));

        // antialiased edges, and cells of 128 px and more
        String sf = textFile("aw.txt", "AW");
        Fontrex.main(new String[] {"-im", "ttf", "-ttf", FONT, "-size", "140", "-aa", "-sf", sf, "-ex", "raf", "-file", path("big.raf")});
        // With alphas, every non-clear pixel and its exact alpha must survive the round trip at
        // 140 pt with antialiasing.
        assertGlyphs(shapes(load(null, "ttf", "-ttf", FONT, "-size", "140", "-aa", "-sf", sf), true), shapes(load(null, "raf", "-file", path("big.raf")), true));
    }

    @Test
    public void importersMergeOnlyTheSymbolsFileChars() throws Exception {
        String sf = textFile("s.txt", "AB");
        for (String format : new String[] {"raf", "ifont"}) {
            Fontrex.main(new String[] {"-im", "ttf", "-ttf", FONT, "-size", "12", "-ex", format, "-file", path("a." + format)});
            // The width of the cells in a plain import of the file, used below to tell which
            // symbols came from it.
            int importedWidth = ((Symbol) load(null, format, "-file", path("a." + format)).getCharsIterator().next()).getFontWidth();

            // Merges into a ttf() charset, taking only A and B from the file.
            AbstractCharset merged = load(ttf(), format, "-file", path("a." + format), "-sf", sf);
            assertGlyphs(shapes(ttf()), shapes(merged));
            for (Iterator it = merged.getCharsIterator(); it.hasNext();) {
                Symbol sym = (Symbol) it.next();
                // A symbol has the imported width exactly when it is A or B. This holds only if
                // that width differs from the width of the TTF symbols; otherwise the non-A/B
                // cases fail.
                assertEquals(format + " '" + sym.getChar() + "'", "AB".indexOf(sym.getChar()) >= 0, sym.getFontWidth() == importedWidth);
                // Only the symbols taken from the file come out approved.
                assertEquals(format + " '" + sym.getChar() + "'", "AB".indexOf(sym.getChar()) >= 0, sym.isApproved());
            }
        }
    }

    @Test
    public void customCellsHoldEachGlyph() throws Exception {
        Fontrex.main(new String[] {"-im", "ttf", "-ttf", FONT, "-size", "12", "-ex", "custom", "-file", path("c.png"), "-sp", "3"});

        AbstractCharset expected = ttf();
        assertGlyphs(shapes(expected), readCustom(path("c.png")));
        int width = 3;
        for (Iterator it = expected.getCharsIterator(); it.hasNext();) {
            Symbol sym = (Symbol) it.next();
            // The strip must be the -sp value plus the actual widths of all non-space glyphs.
            if (sym.getChar() != ' ') width += sym.getActualBounds().width;
        }
        assertEquals(width, ImageIO.read(new File(path("c.png"))).getWidth());
    }

    @Test
    public void imgExportDrawsOneCellASymbol() throws Exception {
        Fontrex.main(new String[] {"-im", "ttf", "-ttf", FONT, "-size", "12", "-ex", "img", "-file", path("out/x.png"), "-sp", "1", "2", "3", "4"});

        AbstractCharset expected = ttf();
        Rectangle max = expected.getMaxBounds();
        // With -sp 1 2 3 4, cells are 1+2 px wider and 3+4 px taller than the max bounds. The
        // glyph starts 1 px from the cell's left and the max-bounds top sits at row 3.
        int cellWidth = max.width + 3;
        BufferedImage img = ImageIO.read(new File(path("out/x.png")));
        assertEquals(cellWidth * 95, img.getWidth());
        assertEquals(max.height + 7, img.getHeight());
        Map<Character, Set<String>> drawn = new TreeMap<Character, Set<String>>();
        int cell = 0;
        for (Iterator it = expected.getCharsIterator(); it.hasNext(); cell++) {
            Symbol sym = (Symbol) it.next();
            Rectangle ab = sym.getActualBounds();
            // Inside its cell the glyph is shifted by its actual x less the max x. A symbol with
            // null bounds, such as the space, gets no shift.
            int left = cell * cellWidth + 1 + (ab == null ? 0 : ab.x - max.x);
            drawn.put(sym.getChar(), imageShape(img, cell * cellWidth, cellWidth, left, 3));
        }
        assertGlyphs(shapes(expected), drawn);
    }

    @Test
    public void exporterWritesOnlyTheSymbolsFileChars() throws Exception {
        // A -sf after an -ex limits only that export: digits.png gets the ten digits, while
        // all.png still gets the whole charset.
        Fontrex.main(new String[] {"-im", "ttf", "-ttf", FONT, "-size", "12",
                "-ex", "fontpress", "-file", path("digits.png"), "-sf", textFile("digits.txt", "0123456789\n"),
                "-ex", "fontpress", "-file", path("all.png")});

        assertEquals("0123456789", chars(load(null, "fontpress", "-file", path("digits.png"))));
        assertGlyphs(shapes(ttf()), shapes(load(null, "fontpress", "-file", path("all.png"))));

        Fontrex.main(new String[] {"-im", "ttf", "-ttf", SERIF, "-size", "12", "-ex", "fontpress", "-file", path("serif.png")});
        // A and B come from the serif sprite over the sans import; the ifont export then takes A,
        // B and C, so C stays sans.
        Fontrex.main(new String[] {"-im", "ttf", "-ttf", FONT, "-size", "12", "-im", "fontpress", "-file", path("serif.png"), "-sf", textFile("ab.txt", "AB"),
                "-ex", "ifont", "-file", path("sel.ifont"), "-sf", textFile("abc.txt", "ABC")});

        Map<Character, Set<String>> expected = shapes(load(null, "ttf", "-ttf", SERIF, "-size", "12"));
        // Builds the expected set: serif glyphs with C swapped for the sans C, trimmed to A, B and
        // C.
        expected.put('C', shapes(ttf()).get('C'));
        expected.keySet().retainAll(Arrays.asList('A', 'B', 'C'));
        assertGlyphs(expected, shapes(load(null, "ifont", "-file", path("sel.ifont"))));
    }

    @Test
    public void ttfConverterWritesAFontpressSprite() throws Exception {
        TTFConverter.main(new String[] {"-ttf", FONT, "-size", "12", "-hsp", "0", "-file", textFile("t.txt", "Hello"), "-outdir", path("out")});

        // "Hello" gives "Helo": the repeated l is written once and the chars are in ascending code
        // order.
        assertEquals("Helo", chars(load(null, "fontpress", "-file", path("out/out.png"))));
    }

    @Test
    public void ttfConverterWidensCellsByHsp() throws Exception {
        String text = textFile("t.txt", "AB");
        TTFConverter.main(new String[] {"-ttf", FONT, "-size", "12", "-hsp", "0", "-file", text, "-outdir", path("a")});
        TTFConverter.main(new String[] {"-ttf", FONT, "-size", "12", "-hsp", "3", "-file", text, "-outdir", path("b")});

        BufferedImage plain = ImageIO.read(new File(path("a/out.png")));
        BufferedImage wide = ImageIO.read(new File(path("b/out.png")));
        // With two glyphs and -hsp 3 the strip grows by 2*3 px; the glyph pixels themselves stay
        // the same, as the last assert shows.
        assertEquals(plain.getWidth() + 2 * 3, wide.getWidth());
        DataInputStream meta = new DataInputStream(new ByteArrayInputStream(new FontpressTransformer(false).findMetaData(wide)));
        // The test expects the two unsigned shorts after the first 12 metadata bytes to be 2 and
        // 5.
        meta.skipBytes(12);
        assertEquals(2, meta.readUnsignedShort());
        assertEquals(5, meta.readUnsignedShort());
        assertGlyphs(shapes(load(null, "fontpress", "-file", path("a/out.png"))), shapes(load(null, "fontpress", "-file", path("b/out.png"))));
    }

    /** Runs Fontrex in a child JVM, since its errors end the JVM; returns what it printed. */
    private static String fails(String... args) throws Exception {
        // Uses the same Java installation and classpath, and runs headless, so the child sees the
        // same classes without a display.
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), Fontrex.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Error output is merged into standard output. The \A delimiter reads the whole stream as
        // one token, and reading it before waitFor keeps the child from blocking on a full pipe.
        // If the child prints nothing, next() throws.
        String out = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // Expects exit code 255 and shows the child's output if the code differs.
        assertEquals(out, 255, process.waitFor());
        return out;
    }

    @Test
    public void errorsEndTheRun() throws Exception {
        // Produces a valid PNG that is not a fontpress sprite, for the third failure below.
        Fontrex.main(new String[] {"-im", "ttf", "-ttf", FONT, "-size", "12", "-ex", "img", "-file", path("plain.png")});

        // The three runs cover, in turn: -ex img with no -file, an unknown export format, and a
        // fontpress import of a plain PNG.
        assertTrue(fails("-im", "ttf", "-ttf", FONT, "-size", "12", "-ex", "img").contains("img export file not specified"));
        assertTrue(fails("-im", "ttf", "-ttf", FONT, "-ex", "png", "-file", path("x.png")).contains("unknown font format: png"));
        assertTrue(fails("-im", "fontpress", "-file", path("plain.png")).contains("not a fontpress image file"));
    }
}
