/*
 * Bridges a task that loads a wrapper's VAST ad tag to a consumer: a successful task's ParseResult
 * is forwarded unchanged, while a network failure is logged with the wrapper's ad tag URI and
 * converted by the loader's error mapper into an error ParseResult labelled "Wrapper".
 */
package com.smaato.sdk.video.vast.build;

import androidx.annotation.NonNull;

import com.smaato.sdk.core.Task;
import com.smaato.sdk.core.log.LogDomain;
import com.smaato.sdk.core.log.Logger;
import com.smaato.sdk.core.network.NetworkClient;
import com.smaato.sdk.video.fi.NonNullConsumer;
import com.smaato.sdk.video.vast.model.Wrapper;
import com.smaato.sdk.video.vast.parser.ParseResult;

/**
 * Passes the result of loading a wrapper's VAST ad tag to the consumer, mapping network errors to parse errors.
 */
final class WrapperLoaderListener implements Task.Listener<ParseResult<VastRepositoryModel>, NetworkClient.Error> {

    /**
     * Used only for its errorMapper, which turns the network error and reason text into the parse
     * error.
     */
    @NonNull
    private final WrapperLoader loader;
    @NonNull
    private final NonNullConsumer<ParseResult<VastRepositoryModel>> consumer;
    @NonNull
    private final Wrapper wrapper;
    @NonNull
    private final Logger logger;

    WrapperLoaderListener(
            @NonNull WrapperLoader loader,
            @NonNull NonNullConsumer<ParseResult<VastRepositoryModel>> consumer,
            @NonNull Wrapper wrapper,
            @NonNull Logger logger) {
        this.loader = loader;
        this.consumer = consumer;
        this.wrapper = wrapper;
        this.logger = logger;
    }

    @Override
    public final void onFailure(@NonNull Task<ParseResult<VastRepositoryModel>, NetworkClient.Error> task, @NonNull NetworkClient.Error error) {
        // The same reason string feeds both the log and the mapper, so both describe the failure
        // identically.
        final String reason = String.format("Failed to load Vast url: %s due to error: %s", wrapper.vastAdTagUri, error);
        logger.error(LogDomain.VAST, reason);
        consumer.accept(ParseResult.error(
                "Wrapper",
                loader.errorMapper.map(error, reason)));
    }

    @Override
    public final void onSuccess(@NonNull Task<ParseResult<VastRepositoryModel>, NetworkClient.Error> task, @NonNull ParseResult<VastRepositoryModel> result) {
        // The result may already hold a parse error; it is forwarded without inspection.
        consumer.accept(result);
    }
}
