package com.dorritor.core.example;

import com.dorritor.core.CoreApplication;

/**
 * `mvn spring-boot:test-run`: the real program with this example's components added
 */
public class ExampleApplication {

    public static void main(String[] args) {
        CoreApplication.main(args);
    }
}
