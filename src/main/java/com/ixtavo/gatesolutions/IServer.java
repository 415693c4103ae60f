package com.ixtavo.gatesolutions;

/**
 * The ticket data server that LocalServer answers for. DATA_SOURCES are the addresses that hold the
 * event data files, tried in order.
 */
public interface IServer {

    String[] DATA_SOURCES = {"http://ticket-server.example/events/"};
}
