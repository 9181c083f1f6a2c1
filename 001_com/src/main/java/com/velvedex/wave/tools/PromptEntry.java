package com.velvedex.wave.tools;

/**
 * One generated prompt menu entry: its opening text and the text that closes it.
 */
class PromptEntry
{
    private String _head;
    private String _tail;

    PromptEntry(String head, String tail)
    {
        _head = head;
        _tail = tail;
    }

    public String toString()
    {
        // Head then tail; a null part prints as "null".
        return _head + _tail;
    }
}
