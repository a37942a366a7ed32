package com.elbelia.jobs;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class TenderActivityCallback implements Callback {
    TenderActivityCallback() {
    }

    // The server's answer is not used; closing it frees the connection.
    @Override
    public void onResponse(Call call, Response response) {
        response.close();
    }

    @Override
    public void onFailure(Call call, IOException e) {
    }
}
