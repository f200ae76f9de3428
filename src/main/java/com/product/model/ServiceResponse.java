/*
 * Lombok data holder for a service result, with static factories for success and failure
 * responses.
 */
package com.product.model;

import lombok.Data;

/*
 * 服务返回结果, returncode 为 "0" 表示成功
 */
@Data
public class ServiceResponse {

    private String returncode;

    private String message;

    private Object data;

    public static ServiceResponse buildSuccess(Object data) {
        ServiceResponse response = new ServiceResponse();
        // Success always uses "0" and leaves the message null.
        response.setReturncode("0");
        response.setData(data);
        return response;
    }

    public static ServiceResponse buildFailure(ServiceSession session, String returncode, String message) {
        ServiceResponse response = new ServiceResponse();
        // The failure code is stored as given, and data stays null.
        response.setReturncode(returncode);
        response.setMessage(message);
        return response;
    }
}
