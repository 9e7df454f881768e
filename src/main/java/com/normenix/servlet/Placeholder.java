/*
 * Empty class, serving only as the parameter type of StringArrayComparator's package-visible
 * constructor.
 */
package com.normenix.servlet;

class Placeholder {
}
