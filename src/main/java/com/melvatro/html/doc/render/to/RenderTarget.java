/*
 * Keeps the layout state that renderers share while placing nodes: a stack of widths whose top is
 * the current width, a stack of position deltas whose running sum is held in currentPosition, and
 * a list of SortEntry records ordered by vertical position. Entries arrive through addEntry or
 * addNode, each of which re-sorts and drops adjacent duplicates through sortEntries.
 * collectAnchorPages later turns anchor tops into 1-based entry indexes. Hook methods such as
 * onStart, onPageEnd, onClose and flush do nothing here. A static block loads a lower-cased word
 * set from the lang.txt resource, which isReservedWord queries.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.MELVATRO;
import com.melvatro.PageSize;
import com.melvatro.html.doc.render.AbsoluteBlock;
import com.melvatro.html.doc.render.Anchor;
import com.melvatro.html.doc.render.LineBox;
import com.melvatro.html.doc.render.Child;
import com.melvatro.html.doc.render.Node;
import com.melvatro.html.doc.render.RenderNode;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Point;
import com.melvatro.util.Layout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class RenderTarget
{

   public MELVATRO melvatro;

   protected float     baseWidth;
   protected float     availableWidth;
   protected float     availableHeight;
   protected OutputTarget target;
   public boolean     pageStarted;
   public boolean     lineStarted;
   protected float     lineGap;
   public float       descent;
   protected float     leftMargin;
   protected float     topMargin;
   protected float     bottomMargin;
   public int renderMode;

   /**
    * The top of the stack is the current width; the constructor pushes baseWidth, and currentWidth
    * falls back to baseWidth when the stack is empty.
    */
   public Stack<Float>      widthStack=new Stack<Float>();
   /**
    * Holds the deltas given to pushPosition, so popPosition can subtract them again from
    * currentPosition in reverse order.
    */
   public Stack<Point>      positionStack=new Stack<Point>();
   public float       offsetX;
   protected Point     currentPosition;
   public float       lineSpacingFactor=1.35f;

   public  float scaleFactor;
   public  boolean canStretch;
   public int depth;
   public  boolean ready;
   public  boolean keepTogether;
   public HashMap<String,Anchor> namedAnchors;
   public ArrayList<SortEntry> entries;
   public SortEntry lastEntry;
   public ArrayList<Child> children;
   protected boolean initialized;
   public Layout helper;
   private int counter;
   protected float     minHeight;
   protected float     baseOffset;
   public HashMap<Node, AbsoluteBlock> nodeStyles;
   protected boolean doPending;
   private static Set<String> reservedWords;

   /**
    * Orders entries by ascending getPosition, which computes and caches a position on first use.
    */
   public      Comparator<SortEntry> positionComparator=new Comparator<SortEntry>()
   {
      @Override
      public int compare(SortEntry a,SortEntry b)
      {
         return a.getPosition()-b.getPosition();
      }
   };


   public void checkTermination() throws IOException
   {

      if (melvatro!=null) melvatro.testTermination();

   }


   /**
    * The map is created lazily; the call that creates it returns null because the new map is
    * empty.
    */
   public AbsoluteBlock getNodeStyle(Node node)
   {
      if (nodeStyles==null)
      {
         nodeStyles=new HashMap<Node, AbsoluteBlock>();
         return null;
      }
      return nodeStyles.get(node);
   }

   public void putNodeStyle(Node node,AbsoluteBlock box)
   {
      if (nodeStyles==null) nodeStyles=new HashMap<Node, AbsoluteBlock>();
      nodeStyles.put(node,box);
   }


   /**
    * Delegates with renderMode 1 and then replaces initialized with canStretch; the field
    * canStretch itself is still set to true by the delegate.
    */
   public RenderTarget(MELVATRO melvatro,OutputTarget target,float baseWidth,float availableWidth,boolean canStretch)
   {
      this(melvatro,target,baseWidth, availableWidth, 1);
      initialized=canStretch;
   }


   public RenderTarget(MELVATRO melvatro,OutputTarget target,float baseWidth, float availableWidth)
   {
      this(melvatro,target,baseWidth, availableWidth,1);
      initialized=true;
   }



   public RenderTarget(MELVATRO melvatro,OutputTarget target, float baseWidth, float availableWidth,int renderMode)
   {

    // The field initializer has just created an empty widthStack, so this test always passes
    // during construction.
    if (widthStack.size()==0) this.baseWidth=baseWidth;
    this.target=target;
    canStretch=true;
    widthStack.push(baseWidth);
    this.availableWidth=availableWidth;
    this.renderMode=renderMode;

    initialized=true;
    this.melvatro=melvatro;


   }

   public void setAvailableWidth(float availableWidth)
   {
    this.availableWidth=availableWidth;
   }

   public void setAvailableHeight(float availableHeight)
   {
      this.availableHeight=availableHeight;
   }


   /**
    * Ignored in this class; lineSpacingFactor keeps its value.
    */
   public void setLineSpacing(float lineSpacing)
   {
   };

   /**
    * Drops every entry whose position is at or past pos: for positions [10,50,90] and pos 50 only
    * 10 remains. Cached positions are used as they stand.
    */
   public void removeEntriesFrom(int pos)
   {
      if (entries==null) return;
      for (Iterator<SortEntry> i=entries.iterator();i.hasNext();)
      {
         SortEntry e=i.next();
         if (e.getPosition()>=pos) i.remove();
      }
   }


   /**
    * Null is ignored. Re-sorting with safe false keeps entries at position 0 but still removes an
    * adjacent duplicate.
    */
   public void addEntry(SortEntry entry)
   {
      if (entry==null) return;
      if (entries==null) entries=new ArrayList<SortEntry>();
      entries.add(entry);

      sortEntries(false);
   }



   /**
    * Matches on the same node object and equal position, ignoring fixed and offset, unlike
    * SortEntry.equals.
    */
   public boolean containsEntry(SortEntry entry)
   {
      for (SortEntry existing : entries)
      {

         if (entry.node == existing.node && entry.getPosition() == existing.getPosition())
            return true;
      }
      return false;

   }


   /**
    * The new entry has offset 0; reSort is passed as the safe flag, so true also removes entries
    * at position 0.
    */
   public void addNode(Node child,boolean fixed,boolean reSort)
   {
      if (entries==null) entries=new ArrayList<SortEntry>();
      entries.add(new SortEntry(child,fixed));
      sortEntries(reSort);
   }



   public void sortEntries(boolean safe)
   {
      if (entries==null) entries=new ArrayList<SortEntry>();
      // Clearing every cache first makes positions be recomputed from current node geometry before
      // sorting.
      for (SortEntry entry:entries) entry.resetCachedPosition();
      Collections.sort(entries,positionComparator);

      SortEntry previousEntry=null;
      for (Iterator<SortEntry> it=entries.iterator();it.hasNext();)
      {
         SortEntry entry=it.next();
         if (safe && entry.getPosition()==0)
         {
            it.remove();
            previousEntry=null;
            continue;
         }
         // An entry matching the one kept just before it in node, fixed and offset is removed when
         // that node has a child. Setting previousEntry to null afterwards means that in a run of
         // three equal entries only the second is dropped.
         if (previousEntry!=null &&
                 previousEntry.node==entry.node &&
                 previousEntry.fixed==entry.fixed &&
                 previousEntry.offset==entry.offset &&
                 previousEntry.node.getChild()!=null
         )
         {
            it.remove();
            previousEntry=null;
            continue;
         }
         previousEntry=entry;
      }
   }


   /**
    * Only neighbouring entries are compared, so equal positions must be adjacent, as sortEntries
    * leaves them. An entry at the same position as the last kept one is removed unless it is a
    * LineBox for another node: positions [10,10,10] with nodes text, LineBox X, LineBox X keep the
    * first two.
    */
   public void removeDuplicateEntries()
   {
      if (entries==null) return;

      SortEntry previousEntry=null;
      for (Iterator<SortEntry> it=entries.iterator();it.hasNext();)
      {
         SortEntry entry=it.next();

         if (previousEntry!=null && previousEntry.getPosition()==entry.getPosition())
         {
            if (!(entry.node instanceof  LineBox)  || entry.node==previousEntry.node)
            {
               it.remove();
               continue;
            }
         }
         previousEntry=entry;
      }
   }


   /**
    * Returns 0 with no entries; otherwise the last entry's position, which is the largest once the
    * list is sorted.
    */
   public int lastEntryPosition()
   {
      if(entries==null || entries.size()==0) return 0;
      else return entries.get(entries.size()-1).getPosition();

   }



   public int entryCount()
   {
      if (entries==null) return 0;
      return entries.size();
   }

   public int size()
   {
    return entryCount();
   }

   /**
    * Starts fresh stacks and clears the current position and per-pass flags, but keeps entries,
    * anchors, descent and baseWidth; the empty widthStack makes currentWidth fall back to
    * baseWidth.
    */
   public void reset()
   {

    widthStack=new Stack<Float>();
    positionStack=new Stack<Point>();
    currentPosition=null;
    offsetX=0;
    lastEntry=null;
    ready=true;
    pageStarted=false;
    lineStarted=false;

   }


   /**
    * Also zeroes descent, so the next pushPosition starts currentPosition at (0,0).
    */
   public void resetAll()
   {
      reset();
      descent=0;
   }



   public void pushWidth(float width)
   {
      widthStack.push(width);
   }



   public void popWidth()
   {
      if (!widthStack.empty()) widthStack.pop();
   }



   public float currentWidth()
   {
    return widthStack.size()==0? baseWidth:widthStack.peek();
   }


   public float getBaseWidth()
   {
      return baseWidth;
   }


   /**
    * Discards all pushed widths so the stack holds only the new base.
    */
   public void setBaseWidth(float baseWidth)
   {
      this.baseWidth = baseWidth;
      widthStack.clear();
      pushWidth(baseWidth);
   }

   public float getAvailableWidth()
   {
      return availableWidth;
   }


   public void reduceAvailableWidth(float delta)
   {
      availableWidth-=delta;
   }


   /**
    * A null delta becomes (0,0) so the later popPosition still has an entry to remove. On the
    * first push currentPosition starts at (0,-descent) before the delta is applied.
    */
   public void pushPosition(Point delta)
   {
      if (delta==null)  delta=new Point(0,0);
      positionStack.push(delta);
      if (currentPosition==null)  currentPosition=new Point(0, -descent);
      currentPosition.add(delta);

   }



   public int stackDepth()
   {
    return positionStack.size();
   }


   /**
    * An empty stack only prints a message and leaves currentPosition unchanged.
    */
   public void popPosition()
   {
      if (positionStack.size()==0) System.out.println("STACK!");
      else
      {
         Point delta=positionStack.pop();

         if (currentPosition!=null) currentPosition.subtract(delta);
      }
   }




   /**
    * The position is cleared only while the target is not finished; the next pushPosition then
    * rebuilds it from descent.
    */
   public void clearPositionIfUnlocked()
   {
      if (!isFinished()) currentPosition=null;
   }


   public Point peekPosition()
   {
      return positionStack.size()==0? null:positionStack.peek();
   }


   public Point defaultOffset()
   {
      return new Point(0,-descent);
   }



   public float getNegativeDescent()
   {
      return -descent;
   }


   public String toString()
   {
      return "w: "+currentWidth()+", h: "+getAvailableWidth()+", stack: "+positionStack+", "+(canStretch? "cannot stretch ": "stretchable ")+(entries!=null? entries : "");
   }



   public boolean isInitialized()
   {
    return initialized;
   }


   public boolean isBreakable()
   {
    return false;
   }


   public boolean isFloating()
   {
    return false;
   }


   public boolean isReady()
   {
    return true;
   }


   public void setKeepTogether(boolean keepTogether)
   {
      this.keepTogether=keepTogether;
   }




   /**
    * Keyed by href, so a later anchor with the same href replaces the earlier one.
    */
   public void putNamedAnchor(Anchor anchor, String href)
   {
      if (namedAnchors==null) namedAnchors=new HashMap<String, Anchor>();
      namedAnchors.put(href,anchor);
   }





   // Maps each anchor name to the 1-based index of the first entry below the anchor's top: an
   // entry is a page's end, so an anchor at the end of one page stands on the next
   public void collectAnchorPages(Map<String, String> anchors)
   {
      if (namedAnchors==null) return;

      for (String key:namedAnchors.keySet())
      {
         // Each stored anchor must be a RenderNode for this cast to succeed.
         int top=((RenderNode) namedAnchors.get(key)).getTop();
         // For positions [10,50,90] and top 60 or 50, the index is 3. If no entry passes top, it
         // becomes entry count + 1; with no entries it stays 1.
         int index=1;
         if (entries!=null) for (Iterator<SortEntry> i=entries.iterator();i.hasNext();index++)
         {
            if (i.next().getPosition()>top) break;
         }
         anchors.put(key,""+index);
      }

   }


   public boolean isWrapped()
   {
      return wrapped;
   }


   public void setWrapped(boolean wrapped)
   {
      this.wrapped = wrapped;
   }


   public void addChild(Child child)
   {
      if (children==null) children=new ArrayList<Child>();
      children.add(child);
   }


   public boolean isFinished()
   {
      return finished;
   }


   public boolean wrapped;
   protected boolean finished;
   protected float fractionalWidth;

   /**
    * Rounds half up for non-negative widths: 12.5 gives 13 and 12.4 gives 12.
    */
   public float getRoundedWidth()
   {
      return (int)(fractionalWidth+0.5);
   }


   /**
    * Runs once when the class loads. The whole resource is read in 1024-byte chunks before any
    * word is added, so an IOException is printed and leaves the set empty. Bytes are decoded with
    * the platform default charset.
    */
   static
   {
      reservedWords=new HashSet<String>();
      try
      {

         InputStream inputStream=RenderTarget.class.getResourceAsStream("lang.txt");
         ByteArrayOutputStream bos=new ByteArrayOutputStream();
         byte[] buf=new byte[1024];
         int len;
         while ((len=inputStream.read(buf))!=-1) bos.write(buf,0,len);
         inputStream.close();



         String[] wordList=new String(bos.toByteArray()).split("\n");
         for (int i=0;i<wordList.length;i++)
         {
            reservedWords.add(wordList[i].trim().toLowerCase());
         }

      }
      catch (IOException e)
      {
         e.printStackTrace(System.err);
      }
   }

   /**
    * Both sides are trimmed and lower-cased, so case and surrounding spaces are ignored; null is
    * never reserved.
    */
   public static boolean isReservedWord(String word)
   {
      if (word==null) return false;
      return reservedWords.contains(word.trim().toLowerCase());
   }


   public boolean isMultiColumn()
   {
      return false;
   }

   /**
    * Returns the value before incrementing, so the first call after resetCounter yields 0.
    */
   public int nextCounter()
   {
      return counter++;
   }


   public void resetCounter()
   {
      counter=0;
   }


   public float getMinHeight()
   {
      return minHeight;
   }

   public void setMinHeight(float minHeight)
   {
      this.minHeight = minHeight;
   }


   public boolean isDoPending()
   {
      return doPending;
   }

   public void setDoPending(boolean doPending)
   {
      this.doPending = doPending;
   }

   public static enum StructType
   {
      Artifact, P, Table, THead, TBody, TFoot, TR, TH, TD, H, H1, H2, H3, H4, H5, H6,
      L, LI, Lbl, LBody, Figure, Formula, Span,
      Quote, Note, Reference, BibEntry, Code, Link, Annot,
      Sect, Div, BlockQuote, Caption, TOC, TOCI, Index, NonStruct, Private,
      Layout, Pagination, Page, Document, Part, Art
   };


   public void setLabel(String label)
   {
   }


   public void onStart() {

   }

   public void onPageEnd(int width) throws IOException
   {
   }

   public void onClose()
   {
   }


   public void flush() throws IOException
   {

   }


   /**
    * Positions are 1-based; topY does not affect the result.
    */
   protected int nextEntryPosition(int topY)
   {
      // With three entries this yields 4; with no entries list it yields 1.
      return entryCount()+1;
   }


   static public class IndexedEntry
   {

      SortEntry entry;
      int position;

      public IndexedEntry(SortEntry entry,int position)
      {
         this.entry=entry;
         this.position=position;
      }
   }

   
   /**
    * Marks a node's vertical position in the entry list. The position is computed lazily into
    * cachedPosition, where 0 means not yet computed.
    */
   static public class SortEntry implements Comparable<SortEntry>
   {
      public int cachedPosition;
      public Node node;
      public int index;
      public boolean fixed;
      public int offset;
      public boolean marked;
      public boolean returnFlag;
      public PageSize pageSize;
      public Length metrics;

      public SortEntry(Node node, boolean fixed)
      {
         this.node = node;
         this.fixed=fixed;
      }

      public SortEntry(Node node,boolean fixed,int offset)
      {
         this.node=node;
         this.fixed=fixed;
         this.offset=offset;
      }

      /**
       * Walks from this entry's node, following next when present and otherwise the first child,
       * so it covers later siblings and descends only where a node has no next.
       */
      public boolean containsNode(RenderNode node)
      {
         if (node==this.node) return true;
         for (Node sub=this.node.next!=null? this.node.next:this.node.getChild();sub!=null;sub=sub.next!=null? sub.next:sub.getChild())
         {
            if (node==sub) return true;
         }
         return false;
      }


      // Top minus height, plus spacing for non-fixed entries; cached until reset
      public int getPosition()
      {
         if (cachedPosition==0)
         {
            int baseline=node.getTop()-node.getHeight();
            // A negative baseline, or zero for a fixed entry, is not cached, so such entries
            // report just offset and are recomputed on every call. Because 0 marks an empty cache,
            // a result of 0 is recomputed too. Top 100, height 30, spacing 5, offset 2 gives 77
            // when not fixed and 72 when fixed.
            if (baseline>0 || (baseline==0 && !fixed))
            {
               if (!fixed) baseline+=node.computeSpacing();
               cachedPosition=baseline;
            }
         }
         return cachedPosition+offset;
      }

      public void resetCachedPosition()
      {
         cachedPosition=0;
      }


      /**
       * Clears the cache first so the printed value reflects current geometry; this also leaves a
       * fresh cache behind.
       */
      public String toString()
      {
         resetCachedPosition();
         return ""+getPosition();
      }

      /**
       * Compares node identity, fixed and offset, the same three fields sortEntries uses to find
       * duplicates.
       */
      public boolean equals(Object obj)
      {
         if (obj instanceof SortEntry && node ==((SortEntry)obj).node && fixed==((SortEntry)obj).fixed && offset==((SortEntry)obj).offset) return true;
         return false;
      }

      public int compareTo(SortEntry entry)
      {
         return getPosition()-entry.getPosition();
      }

   }

}
