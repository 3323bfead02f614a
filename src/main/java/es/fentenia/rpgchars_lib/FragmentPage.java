/*
 * Shows one page of a character sheet as a ListView. newInstance puts the template and character
 * into static fields and the page number into the arguments. onCreate then builds either a field
 * adapter or an items adapter, plus an optional header image and footer; onCreateView puts them
 * into the list, so it relies on onCreate having run first. Every click, and every event from the
 * fields adapter, goes to the host activity's PageEventListener. The activity pushes changes back
 * through setImage, setItem, setNotes and updateField.
 */
package es.fentenia.rpgchars_lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentPage extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterFields.FieldsEventListener {

    public interface PageEventListener {
        void onPageEvent(FragmentPage frgPage, int eventId, Object arg1, Object arg2);
    }

    /**
     * Event ids passed to onPageEvent. FIELD_CLICK carries the field id and value, ITEM_CLICK the
     * item's index, ITEM_NEW nothing, and EXTRA_CLICK the "image_id" or "notes_id" tag. The
     * others are forwarded from AdapterFields.
     */
    public static final int EVENT_FIELD_CLICK = 1;
    public static final int EVENT_FIELD_INFO = 2;
    public static final int EVENT_FIELD_CHECK = 3;
    public static final int EVENT_FIELD_PROGBAR = 4;
    public static final int EVENT_ITEM_CLICK = 5;
    public static final int EVENT_ITEM_NEW = 6;
    public static final int EVENT_EXTRA_CLICK = 7;

    /**
     * Shared by every FragmentPage. Each newInstance call overwrites them, so any page whose
     * onCreate runs later reads the most recently passed template and character.
     */
    private static ModelTemplate mTemplate = null;
    private static ModelCharacter mCharacter = null;
    /**
     * Stays -1 until onCreate, then holds the "num" argument. It also becomes the ListView id.
     */
    protected int mPageId = -1;
    protected ImageView mHeader = null;
    protected TextView mFooterNotes = null;
    private AdapterFields mAdapterFields = null;
    private AdapterItems mAdapterItems = null;
    private PageEventListener mOnPageEventListener = null;
    /**
     * Holds the notes footer or the items footer with its create button, or null when the page has
     * neither.
     */
    private View mFooter = null;
    /**
     * A drawable resource name that onCreateView resolves to a page background.
     */
    private String mBorder = null;

    /**
     * Create a new instance of FragmentPage, providing "num" as an
     * argument.
     */
    public static FragmentPage newInstance(int num, ModelTemplate template, ModelCharacter character) {
        FragmentPage f = new FragmentPage();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        // Only the page number goes into the Bundle; the models are reached through the static
        // fields.
        mTemplate = template;
        mCharacter = character;
        return f;
    }

    public FragmentPage() {
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // If the activity does not implement the interface, the cast fails and is rethrown
            // with a readable message.
            mOnPageEventListener = (PageEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnPageEventListener");
        }
    }

    /**
     * Click listener
     */
    @Override
    public void onClick(View v) {
        // The tags are the ModelPage extra keys set in onCreate on the header, notes footer and
        // create button; any other tag is ignored.
        String key = (String) v.getTag();
        if (key.equals(ModelPage.EXTRA_IMAGE) || key.equals(ModelPage.EXTRA_NOTES)) {
            // Header image or notes footer clicked
            mOnPageEventListener.onPageEvent(FragmentPage.this, EVENT_EXTRA_CLICK, key, null);
        } else if (key.equals(ModelPage.EXTRA_ITEMS)) {
            // Create item button clicked
            mOnPageEventListener.onPageEvent(FragmentPage.this, EVENT_ITEM_NEW, null, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to page 1 when the fragment has no arguments.
        mPageId = (getArguments() != null ? getArguments().getInt("num") : 1);
        ModelPage page = null;

        if (mTemplate != null) page = mTemplate.getPage(mPageId);
        if (page != null) {
            // A page without a positive items extra is a field page. Each key becomes a ModelField
            // with its translated value; checkbox state is passed only for checkbox fields and is
            // null otherwise.
            if (page.getExtraInt(ModelPage.EXTRA_ITEMS) <= 0) {
                List<ModelField> fields = new ArrayList<>();
                for (int id : page.getKeys()) {
                    ModelField field = new ModelField(id, page.getFieldType(id), page.getFieldName(id),
                            page.translateValue(id, mCharacter.getValue(id)), page.getFieldIcon(id),
                            page.getFieldOptions(id), page.getFieldInfo(id),
                            page.isFieldCheckbox(id) ? mCharacter.isEnabled(id) : null);
                    fields.add(field);
                }
                mAdapterFields = new AdapterFields(getActivity(), fields.toArray(new ModelField[0]), this);
            } else {
                // The items are one tab-separated string stored in the character extra whose id is
                // the page's items extra, so "Sword\tRope" gives two items. When it is null, init
                // is not called.
                String strItems = mCharacter.getExtra(page.getExtraInt(ModelPage.EXTRA_ITEMS));
                mAdapterItems = new AdapterItems(getActivity(), page.getExtraInt(ModelPage.EXTRA_ITEMS));
                if (strItems != null) {
                    mAdapterItems.init(strItems.split("\t"));
                }
            }
            mBorder = page.getBorder();

            // The image extra id also selects the character's image file. A missing or unreadable
            // image shows the placeholder drawable.
            if (page.getExtraInt(ModelPage.EXTRA_IMAGE) > 0) {
                mHeader = new ImageView(getActivity());
                mHeader.setTag(ModelPage.EXTRA_IMAGE);
                Bitmap image = mCharacter.loadImage(page.getExtraInt(ModelPage.EXTRA_IMAGE));
                if (image != null) {
                    mHeader.setImageBitmap(image);
                } else {
                    mHeader.setImageResource(R.drawable.img_no_image);
                }
                mHeader.setOnClickListener(this);
            } else {
                mHeader = null;
            }

            // Notes win the footer slot. A page with both notes and items gets the notes footer,
            // and the block below also shows the create button on it, since both footers inflate
            // the same layout.
            if (page.getExtraInt(ModelPage.EXTRA_NOTES) > 0) {         // Notes
                mFooter = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_footer, null);
                mFooter.setTag(ModelPage.EXTRA_NOTES);
                mFooter.setBackgroundResource(0);
                mFooter.setOnClickListener(this);
                mFooterNotes = mFooter.findViewById(R.id.tv_notes);
                mFooterNotes.setText(mCharacter.getExtra(page.getExtraInt(ModelPage.EXTRA_NOTES)));
                TextView title = mFooter.findViewById(R.id.tv_title);
                title.setText("Notes:");
            } else if (page.getExtraInt(ModelPage.EXTRA_ITEMS) > 0) {    // Items
                // The items footer hides its title and notes views, leaving only the create
                // button.
                mFooter = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_footer, null);
                mFooter.findViewById(R.id.tv_title).setVisibility(View.GONE);
                mFooter.findViewById(R.id.tv_notes).setVisibility(View.GONE);
            } else {
                mFooter = null;
            }
            // mFooter is non-null here, because a positive items extra means one of the two
            // branches above inflated it.
            if (page.getExtraInt(ModelPage.EXTRA_ITEMS) > 0) {         // Create item button
                Button btnCreateItem = mFooter.findViewById(R.id.btn_create_item);
                btnCreateItem.setVisibility(View.VISIBLE);
                btnCreateItem.setTag(ModelPage.EXTRA_ITEMS);
                btnCreateItem.setOnClickListener(this);
            }
        } else {
            // With no template or no page, both adapters stay null and so does the footer.
            Toast.makeText(getActivity(), "Invalid page or template", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView page = (ListView) inflater.inflate(R.layout.page, container, false);
        if (mBorder != null) {
            try {
                // getIdentifier returns 0 for an unknown name; the page then keeps the layout's
                // own background instead of the default colour.
                int resId = getResources().getIdentifier(mBorder, "drawable", getActivity().getPackageName());
                if (resId > 0)
                    page.setBackgroundResource(resId);
            } catch (Exception e) {
                page.setBackgroundResource(R.color.bg_page_default);
            }
        } else {
            page.setBackgroundResource(R.color.bg_page_default);
        }

        // Header and footer are added before setAdapter, which older ListView versions require.
        if (mHeader != null) {
            page.addHeaderView(mHeader);
        }
        if (mFooter != null) {
            page.addFooterView(mFooter);
        }
        page.setId(mPageId);
        // Code that holds the ListView can get this fragment back from its tag.
        page.setTag(this);                                  // Notice pointer to this page into ListView object
        // After a valid onCreate only one adapter has been built.
        page.setAdapter((mAdapterFields != null) ? mAdapterFields : mAdapterItems);
        page.setOnItemClickListener(this);                // Set up on click listener
        return page;
    }

    @Override
    public void onFieldsEvent(int eventId, Object arg1, Object arg2) {
        // Adapter events are passed on with their id and arguments unchanged, adding only this
        // page.
        mOnPageEventListener.onPageEvent(FragmentPage.this, eventId, arg1, arg2);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header and footer rows return null from getItemAtPosition, so they are skipped here;
        // they have their own click listeners.
        if (mAdapterFields != null) {
            ModelField field = (ModelField) parent.getItemAtPosition(position);
            if (field != null)
                mOnPageEventListener.onPageEvent(FragmentPage.this, EVENT_FIELD_CLICK, field.mId, field.mValue);
        } else if (mAdapterItems != null) {
            AdapterItems.Item item = (AdapterItems.Item) parent.getItemAtPosition(position);
            // The position counts header rows, so the header count is subtracted to get the item
            // index. With an image header, position 3 becomes item 2.
            if (item != null)
                mOnPageEventListener.onPageEvent(FragmentPage.this, EVENT_ITEM_CLICK, position - ((ListView) parent).getHeaderViewsCount(), null);
        }
    }

    /**
     * Set new image in header
     */
    public void setImage(Bitmap image) {
        // Does nothing on a page that was built without a header image.
        if (mHeader != null) {
            if (image != null) {
                mHeader.setImageBitmap(image);
            } else {
                mHeader.setImageResource(R.drawable.img_no_image);
            }
        }
    }

    /**
     * Set new or update item
     */
    public void setItem(int itemIndex, String itemName) {
        if (mAdapterItems != null) {
            // A null name deletes the item at that index instead of setting it.
            if (itemName != null) {
                mAdapterItems.set(itemIndex, itemName);
            } else {
                mAdapterItems.delete(itemIndex);
            }
        }
    }

    /**
     * Set new or update notes
     */
    public void setNotes(String notes) {
        if (mFooterNotes != null) {
            // Does nothing unless the page has a notes footer. Null notes clear the text.
            mFooterNotes.setText(notes != null ? notes : "");
        }
    }

    /**
     * Update the field value
     */
    public void updateField(int id, String value) {
        if (mAdapterFields != null) {
            // Does nothing on an items page. A null value is shown as an empty string.
            mAdapterFields.updateField(id, value != null ? value : "");
        }
    }
}
