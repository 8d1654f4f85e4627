/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.gardenor.photoviewer;

class Placeholder
{
}
