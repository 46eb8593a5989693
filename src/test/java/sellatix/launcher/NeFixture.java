package sellatix.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import standin.NeServer;

/** For the *IT tests: a fresh copy of the NE folder that `mvn package` built, served by the stand-in. */
class NeFixture {
    /**
     * The ne.folder system property overrides target/ne, which is relative to the working folder.
     */
    static final File BUILT = new File(System.getProperty("ne.folder", "target/ne"));

    static File copy(String name) throws IOException {
        File to = new File(BUILT.getParentFile(), "it-ne/" + name);
        delete(to);
        copy(BUILT, to);
        return to;
    }

    static NeServer start(File folder, int stbySteps) throws IOException {
        return new NeServer(0, folder, "u", "p", stbySteps).start();
    }

    static String host(NeServer ne) {
        return "127.0.0.1:" + ne.getPort();
    }

    static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        OutputStream os = new FileOutputStream(f);
        os.write(text.getBytes());
        os.close();
    }

    static byte[] read(File f) throws IOException {
        byte[] b = new byte[(int)f.length()];
        InputStream in = new FileInputStream(f);
        for (int n = 0; n < b.length; n += in.read(b, n, b.length - n)) ;
        in.close();
        return b;
    }

    static void delete(File f) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion;
        // delete then removes the entry itself.
        File[] fs = f.listFiles();
        for (int i = 0; fs != null && i < fs.length; i++) delete(fs[i]);
        f.delete();
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            String[] names = from.list();
            for (int i = 0; i < names.length; i++) copy(new File(from, names[i]), new File(to, names[i]));
        } else {
            to.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(to);
            os.write(read(from));
            os.close();
        }
    }
}
