// Stand-in for the UReport engine's DatasetUndefinitionException: a dataset the report names is not there (written from this project's callers).
package com.brivavia.ureport.exception;

public class DatasetUndefinitionException extends RuntimeException {

    public DatasetUndefinitionException(String datasetName) {
        super("Dataset [" + datasetName + "] is not defined");
    }
}
