package com.briroto.android.sync;

import com.briroto.android.core.GCommon;

/**
 * Node holding a value with a parent link and a single child link.
 */
interface TreeNode extends GCommon
{
    public void setValue(
        Object value);

    public Object getValue();

    public void setParent(
        final TreeNode parent);

    public TreeNode getParent();

    public void setChild(
        final TreeNode child);

    public TreeNode getChild();
}
