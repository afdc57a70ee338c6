/*
 * Holds a shared string constant identifying the model namespace.
 */
package ru.torrario.util;

public interface Namespace {

    String MODEL = "http://utils.example/model";

}
