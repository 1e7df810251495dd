package com.briroto.android.sync;

import com.briroto.android.core.GCommon;

interface NodeList extends GCommon
{
    public TreeNode first();

    public TreeNode last();

    public void moveNext();

    public void movePrevious();

    /**
     * The add methods return the node created to hold the data.
     */
    public TreeNode addFirst(Object data);


    public TreeNode addLast(Object data);


    public int size();

    public void removeNode(TreeNode node);

    public boolean remove(Object data);

    public void removeAll();
}
