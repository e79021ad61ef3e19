package com.sylerio.plaguemanagement;

/**
 * The manifest's application class.
 */
public class Application extends ApplicationBase {
}
