package com.vivo.aisdk.http.convert;

import com.vivo.aisdk.exception.AISdkInnerException;
import com.vivo.aisdk.exception.ServerErrorException;

import java.io.IOException;

import okhttp3.Response;

/**
 * Turns a network response into the caller's result.
 */
public interface IConverter<P> {
    P convert(Response response) throws IOException, ServerErrorException, AISdkInnerException;
}
