package com.ixlerel.dev2092.app92505;

final class AudioService$3 implements Runnable {
    final AudioService service;
    final String name;

    AudioService$3(final AudioService service, final String name) {
        this.service = service;
        this.name = name;
    }

    @Override
    public final void run() {
        this.service.handleName(this.name);
    }
}
