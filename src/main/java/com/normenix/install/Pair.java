package com.normenix.install;

/**
 * A key=value line of a wizard resource: the key names the choice, the value is what the
 * wizard's combo box shows.
 */
class Pair
{
    final String name;
    final String value;

    Pair(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String toString()
    {
        // The combo box shows what toString answers, so it shows the value.
        return value;
    }
}
