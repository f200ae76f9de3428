/*
 * Receives each operation log record; CoreApplication supplies a default that logs the record.
 */
package com.dorritor.core.service;

import com.dorritor.core.model.OpLogModel;

/**
 * 操作日志记录器
 */
public interface ILogRecoderService {

    void onRecoder(OpLogModel opLogModel);
}
