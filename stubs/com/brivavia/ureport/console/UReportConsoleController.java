// Stand-in for the UReport engine's servlet: only the two entry points this project's code reaches, saving and previewing a report file (written from this project's callers).
package com.brivavia.ureport.console;

import com.brivavia.ureport.provider.report.file.FileReportProvider;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UReportConsoleController {
    private final FileReportProvider fileReportProvider;

    public UReportConsoleController(FileReportProvider fileReportProvider) {
        this.fileReportProvider = fileReportProvider;
    }

    // file = "provider:NAME"
    @PostMapping("/ureport/designer/saveReportFile")
    public ResponseEntity<Void> saveReportFile(@RequestParam("content") String content, @RequestParam("file") String file) {
        fileReportProvider.saveReport(file.substring(file.indexOf(':') + 1), content);
        return ResponseEntity.ok().build();
    }

    // _u = "file:NAME"
    @GetMapping("/ureport/preview")
    public ResponseEntity<String> preview(@RequestParam("_u") String u) {
        String content = fileReportProvider.loadReport(u);
        if (content == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_XML).body(content);
    }
}
