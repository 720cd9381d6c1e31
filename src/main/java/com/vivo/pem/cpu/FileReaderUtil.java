/*
 * Reads a whole text file into one string, joining its lines with "\n" and adding no trailing
 * newline. An empty file gives "" and a one-line file gives just that line.
 */
package com.vivo.pem.cpu;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class FileReaderUtil {
    protected static String readFile(String filePath) throws IOException {
        BufferedReader in = null;
        try {
            StringBuilder textBuilder = new StringBuilder();
            in = new BufferedReader(new FileReader(filePath));
            String lineSeparator = "";
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                textBuilder.append(lineSeparator).append(line);
                lineSeparator = "\n";
            }
            return textBuilder.toString();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // failures while closing are ignored
                }
            }
        }
    }
}
