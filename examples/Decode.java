/*
 * Prints the file named by the first argument to standard output, decoded with the encoding named
 * by the second, one buffer at a time.
 */
import ice.util.encoding.CharIO;

import java.io.FileInputStream;
import java.io.Reader;

/**
 * Prints a file decoded with the given encoding:
 * java -cp target/classes examples/Decode.java FILE ENCODING
 */
public class Decode {
    public static void main(String[] args) throws Exception {
        Reader reader = CharIO.createInputStreamReader(new FileInputStream(args[0]), args[1]);
        // A null reader is taken to mean the encoding name is unknown, so the program reports it
        // and exits with status 1.
        if (reader == null) {
            System.err.println("Unknown encoding: " + args[1]);
            System.exit(1);
        }
        char[] chars = new char[CharIO.DEFAULT_DECODING_BUFFER_SIZE];
        for (int count; (count = reader.read(chars, 0, chars.length)) > 0; ) {
            System.out.print(new String(chars, 0, count));
        }
        System.out.flush();
        reader.close();
    }
}
