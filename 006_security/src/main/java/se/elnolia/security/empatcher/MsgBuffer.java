/*
 * Collects report text through chainable calls; each line break adds the current indent, or a
 * one-off indent when given, and one buffer's text can be appended to another.
 */
package se.elnolia.security.empatcher;

public class MsgBuffer
{
    private final StringBuffer buf = new StringBuffer();

    private String indent = "";

    public MsgBuffer()
    {
    }

    public MsgBuffer setIndent(String newIndent)
    {
        indent = newIndent;
        return this;
    }

    public MsgBuffer nl()
    {
        buf.append('\n').append(indent);
        return this;
    }

    public MsgBuffer nl(String tmpIndent)
    {
        // The stored indent is not changed, so later nl() calls use it again.
        buf.append('\n').append(tmpIndent);
        return this;
    }

    public MsgBuffer print(String msg)
    {
        buf.append(msg);
        return this;
    }

    public MsgBuffer append(MsgBuffer otherBuffer)
    {
        buf.append(otherBuffer.buf);
        return this;
    }

    public String toString()
    {
        return buf.toString();
    }

}
