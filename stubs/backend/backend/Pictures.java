// Part of the stand-in for the app's own backend: the pictures it serves, all made from the data
// file. Each pano is an equirectangular image drawn from its own seed (sky, a ring of buildings
// and the ground); its tiles, thumbnail and views are cut or rendered from that image.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Holds the data file's panos and finds one by id, or the one at the shortest great-circle
 * distance, using the haversine formula with a 6371 km radius. Each pano's image is drawn on first
 * use and cached in a concurrent map keyed by id and width, so each size is drawn once. level
 * clamps the requested level to the kind's size table before fetching that image, and all results
 * are encoded as JPEG. Map tiles and avatars are flat colours worked out from the tile coordinates
 * or the user id. isImage only checks that ImageIO can decode the bytes.
 */
class Pictures {
    static final int TILE = 512;
    static final int[][] GOOGLE_LEVELS = {{416, 208}, {832, 416}, {1664, 832}, {3328, 1664}};
    static final int[][] QQ_LEVELS = {{512, 256}, {1024, 512}, {2048, 1024}};
    private static final Pattern[] TILE_ZXY = {Pattern.compile("(?:!1i|\\bz=)(\\d+)"),
            Pattern.compile("(?:!2i|\\bx=)(\\d+)"), Pattern.compile("(?:!3i|\\by=)(\\d+)")};

    private final JsonArray panos;
    private final Map<String, BufferedImage> images = new ConcurrentHashMap<>();

    Pictures(JsonArray panos) {
        this.panos = panos;
    }

    static boolean isGoogle(JsonObject pano) {
        return pano.get("kind").getAsString().equals("google");
    }

    static int[][] levels(JsonObject pano) {
        return isGoogle(pano) ? GOOGLE_LEVELS : QQ_LEVELS;
    }

    JsonObject byId(String panoId) {
        for (JsonElement element : panos) {
            if (element.getAsJsonObject().get("id").getAsString().equals(panoId)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** The nearest pano of the kind, or of any kind when kind is null. */
    JsonObject nearest(double lat, double lng, String kind) {
        JsonObject best = null;
        for (JsonElement element : panos) {
            JsonObject pano = element.getAsJsonObject();
            if ((kind == null || pano.get("kind").getAsString().equals(kind))
                    && (best == null || distanceKm(lat, lng, pano) < distanceKm(lat, lng, best))) {
                best = pano;
            }
        }
        return best;
    }

    static double distanceKm(double lat, double lng, JsonObject pano) {
        double lat1 = Math.toRadians(lat), lat2 = Math.toRadians(pano.get("lat").getAsDouble());
        double dLat = lat2 - lat1, dLng = Math.toRadians(pano.get("lng").getAsDouble() - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** The pano's image at a level's size: column 0 faces yaw - 180, the middle column yaw. */
    BufferedImage equirect(JsonObject pano, int width, int height) {
        String id = pano.get("id").getAsString();
        return images.computeIfAbsent(id + "@" + width, key -> {
            Random random = new Random(id.hashCode());
            float hue = random.nextFloat();
            double[] buildings = new double[24];
            for (int i = 0; i < buildings.length; i++) {
                buildings[i] = 5 + random.nextDouble() * 35;
            }
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < height; y++) {
                double elevation = 90 - (y + 0.5) * 180 / height;
                for (int x = 0; x < width; x++) {
                    int column = x * buildings.length / width;
                    Color color;
                    if (elevation < 0) {
                        color = Color.getHSBColor(0.25f, 0.3f, (float) (0.75 + elevation / 400));
                    } else if (elevation < buildings[column]) {
                        boolean window = (x * 40 / width) % 2 == 0 && ((int) elevation / 3) % 2 == 0;
                        color = Color.getHSBColor(hue + (column % 3) * 0.08f, 0.45f, window ? 0.9f : 0.6f);
                    } else {
                        color = Color.getHSBColor(0.58f, (float) (0.3 + elevation / 180), 0.95f);
                    }
                    image.setRGB(x, y, color.getRGB());
                }
            }
            return image;
        });
    }

    BufferedImage level(JsonObject pano, int level) {
        int[] size = levels(pano)[Math.min(level, levels(pano).length - 1)];
        return equirect(pano, size[0], size[1]);
    }

    /** Level 0 with black rows under it, as thumbnails come. */
    byte[] thumbnail(JsonObject pano) {
        BufferedImage image = level(pano, 0);
        BufferedImage padded = new BufferedImage(image.getWidth(), image.getHeight() * 5 / 4, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = padded.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, padded.getWidth(), padded.getHeight());
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return jpeg(padded);
    }

    byte[] tile(JsonObject pano, int zoom, int x, int y) {
        BufferedImage image = level(pano, zoom);
        int left = x * TILE, top = y * TILE;
        if (left >= image.getWidth() || top >= image.getHeight()) {
            throw new IllegalArgumentException("no tile " + x + "," + y + " at level " + zoom);
        }
        return jpeg(image.getSubimage(left, top, Math.min(TILE, image.getWidth() - left), Math.min(TILE, image.getHeight() - top)));
    }

    /** A perspective view of the pano, fov degrees wide, towards heading and pitch. */
    byte[] view(JsonObject pano, int width, int height, double heading, double pitch, double fov) {
        BufferedImage source = level(pano, 2);
        double yaw = pano.get("yaw").getAsDouble();
        double scale = Math.tan(Math.toRadians(fov) / 2);
        double cp = Math.cos(Math.toRadians(pitch)), sp = Math.sin(Math.toRadians(pitch));
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int j = 0; j < height; j++) {
            double ny = (1 - 2.0 * (j + 0.5) / height) * scale * height / width;
            for (int i = 0; i < width; i++) {
                double nx = (2.0 * (i + 0.5) / width - 1) * scale;
                double forward = cp - ny * sp, up = sp + ny * cp;
                double azimuth = heading + Math.toDegrees(Math.atan2(nx, forward));
                double elevation = Math.toDegrees(Math.atan2(up, Math.hypot(nx, forward)));
                double u = (((azimuth - yaw) / 360 + 0.5) % 1 + 1) % 1;
                int sx = Math.min(source.getWidth() - 1, (int) (u * source.getWidth()));
                int sy = Math.min(source.getHeight() - 1, (int) ((90 - elevation) / 180 * source.getHeight()));
                out.setRGB(i, j, source.getRGB(sx, sy));
            }
        }
        return jpeg(out);
    }

    /** A 256 pixel map tile, coloured by where it lies, for x, y and z in the query. */
    byte[] mapTile(String query) {
        int[] zxy = new int[3];
        for (int i = 0; i < 3; i++) {
            Matcher matcher = TILE_ZXY[i].matcher(query == null ? "" : query);
            zxy[i] = matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
        }
        int z = zxy[0], x = zxy[1], y = zxy[2];
        double n = Math.pow(2, z);
        BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = tile.createGraphics();
        g.setColor(Color.getHSBColor((float) ((x + 0.5) / n), 0.35f, (float) (0.55 + 0.4 * (y + 0.5) / n)));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.WHITE);
        g.drawRect(0, 0, 255, 255);
        g.dispose();
        return jpeg(tile);
    }

    byte[] avatar(int uid) {
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(uid * 0.17f, 0.5f, 0.85f));
        g.fillRect(0, 0, 128, 128);
        g.dispose();
        return jpeg(image);
    }

    boolean isImage(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes)) != null;
        } catch (IOException e) {
            return false;
        }
    }

    static byte[] jpeg(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
