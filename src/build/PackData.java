/*
 * Build step, run by Maven in generate-resources: turns the plain data under src/main/data into
 * the files the game reads from its class path.
 *   help/, scene/, dialog/  -> /help.bin, /scene.bin, /dialog.bin in the format Core.ResourcePack
 *                              reads (count, then id, name length, name, offset, size per entry)
 *   map/*.map (text rows)   -> /map/*.map: width byte, height byte, one byte a tile
 *   images.txt              -> /image/*.png: blank placeholders of one colour, in the masked PNG
 *                              format unnamed.Tools.loadImage reads, or plain PNG where marked
 *   music.txt               -> /mid/*.mid: a few notes each
 * Usage: java PackData.java <data folder> <output folder>
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class PackData {

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        for (String pack : new String[] {"help", "scene", "dialog"}) {
            pack(data.resolve(pack), pack, out.resolve(pack + ".bin"));
        }
        Files.createDirectories(out.resolve("map"));
        for (Path map : list(data.resolve("map"))) {
            Files.write(out.resolve("map").resolve(map.getFileName()), map(map));
        }
        Files.createDirectories(out.resolve("image"));
        for (String line : lines(data.resolve("images.txt"))) {
            String[] f = line.split("\\s+");
            String kind = f.length > 4 ? f[4] : "";
            byte[] png = blank(Integer.parseInt(f[1]), Integer.parseInt(f[2]), (int) Long.parseLong(f[3], 16), kind.equals("tiles"));
            Files.write(out.resolve("image").resolve(f[0]), kind.equals("plain") ? png : mask(png));
        }
        Files.createDirectories(out.resolve("mid"));
        List<String> music = lines(data.resolve("music.txt"));
        for (int i = 0; i < music.size(); i++) {
            MidiSystem.write(tune(60 + i), 0, out.resolve("mid").resolve(music.get(i)).toFile());
        }
    }

    private static List<Path> list(Path dir) throws Exception {
        try (java.util.stream.Stream<Path> s = Files.list(dir)) {
            return s.sorted().collect(Collectors.toList());
        }
    }

    /** Non-empty lines that do not start with #. */
    private static List<String> lines(Path file) throws Exception {
        return Files.readAllLines(file, StandardCharsets.UTF_8).stream().map(String::trim)
                .filter(l -> !l.isEmpty() && !l.startsWith("#")).collect(Collectors.toList());
    }

    private static void pack(Path dir, String prefix, Path target) throws Exception {
        List<Path> files = list(dir);
        byte[][] names = new byte[files.size()][];
        int offset = 4;
        for (int i = 0; i < files.size(); i++) {
            names[i] = (prefix + "/" + files.get(i).getFileName()).getBytes(StandardCharsets.US_ASCII);
            offset += 16 + names[i].length;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream index = new DataOutputStream(bytes);
        index.writeInt(files.size());
        for (int i = 0; i < files.size(); i++) {
            int size = (int) Files.size(files.get(i));
            index.writeInt(i);
            index.writeInt(names[i].length);
            index.write(names[i]);
            index.writeInt(offset);
            index.writeInt(size);
            offset += size;
        }
        for (Path file : files) {
            index.write(Files.readAllBytes(file));
        }
        Files.write(target, bytes.toByteArray());
    }

    private static byte[] map(Path file) throws Exception {
        List<String> rows = lines(file);
        int width = rows.get(0).split("\\s+").length;
        byte[] map = new byte[2 + width * rows.size()];
        map[0] = (byte) width;
        map[1] = (byte) rows.size();
        int at = 2;
        for (String row : rows) {
            String[] cells = row.split("\\s+");
            if (cells.length != width) {
                throw new IllegalArgumentException(file + ": rows differ in width");
            }
            for (String cell : cells) {
                map[at++] = (byte) Integer.parseInt(cell);
            }
        }
        return map;
    }

    private static byte[] blank(int width, int height, int argb, boolean tiles) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, argb);
        for (int i = 0; tiles && i < pixels.length; i++) {
            int cell = (i / width / 16) * (width / 16) + i % width / 16;
            pixels[i] += (cell * 29 % 96) * 0x010101;
        }
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /**
     * The stored form drops the signature, the IHDR tag and the IEND chunk: a short with the
     * length of what lies between IHDR's size and IEND, the low bytes of width and height masked
     * with "1234", then those bytes.
     */
    private static byte[] mask(byte[] png) throws Exception {
        byte[] key = "1234".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(png.length - 36);
        out.writeByte(png[18] ^ key[0]);
        out.writeByte(png[19] ^ key[1]);
        out.writeByte(png[22] ^ key[2]);
        out.writeByte(png[23] ^ key[3]);
        out.write(png, 24, png.length - 36);
        return bytes.toByteArray();
    }

    private static Sequence tune(int base) throws Exception {
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        int[] steps = {0, 4, 7, 12};
        for (int i = 0; i < steps.length; i++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, base + steps[i], 80), i * 4));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, base + steps[i], 0), i * 4 + 3));
        }
        return sequence;
    }
}
