package com.drarenor.app.service;

/**
 * Stand-in for the platform's service marker interface: the scanners take the interfaces that
 * extend it directly.
 */
public interface DWService {
}
