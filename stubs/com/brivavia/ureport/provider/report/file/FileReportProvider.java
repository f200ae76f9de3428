// Stand-in for the UReport engine's FileReportProvider: stores report files in the folder set by ureport.fileStoreDir (written from this project's callers).
package com.brivavia.ureport.provider.report.file;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FileReportProvider {
    private static final String PREFIX = "file:";

    @Value("${ureport.fileStoreDir}")
    private String fileStoreDir;

    public void saveReport(String file, String content) {
        Path path = getPath(file);
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // the stored content, null when there is no such file
    public String loadReport(String file) {
        Path path = getPath(file);
        // A missing file gives null in this stub, while the engine's provider throws a report
        // exception instead.
        if (!Files.exists(path)) {
            return null;
        }
        try {
            return Files.readString(path, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path getPath(String file) {
        if (file.startsWith(PREFIX)) {
            file = file.substring(PREFIX.length());
        }
        return Paths.get(fileStoreDir, file).toAbsolutePath();
    }
}
