/*
 * Lets the user edit a stored template: its pages, each page's fields, and each page's image,
 * notes and border settings. onCreate loads or copies the template named by the "file" extra into
 * a ModelTemplate. Edits then arrive from the options menu, from DialogManager callbacks and from
 * results returned by ActivityTemplateEdit, and they change the current ModelPage, call
 * mTemplate.save(null) and run reload to rebuild the list. mCurrentPage is the shared index into
 * the pages; it is kept in step with the page spinner and saved across recreation. mLoading is
 * raised while widgets are being filled, so the checkbox listeners do not write back changes made
 * by code.
 */
package es.fentenia.rpgchars_lib;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class ActivityTemplate extends AppCompatActivity implements DialogManager.DialogManagerEventListener{
	/**
	 * Request code for ActivityTemplateEdit, checked in onActivityResult for both the saved-field
	 * and the deleted-field results.
	 */
	private static final int ACTIVITY_TEMPLATE_EDIT = 1;
	private Spinner mSpnPage;
	private ListView mLVFields;
	private CheckBox mCBImage;
	private CheckBox mCBNotes;
	/**
	 * Index of the page on screen. Every edit path uses it to pick the ModelPage, and it is
	 * restored from the "page" key after recreation.
	 */
	private int mCurrentPage;
	private ModelTemplate mTemplate;
	private ArrayAdapter<String> mPagesAdapter;
	private TemplateAdapter mTemplateAdapter;
	/**
	 * Template name from the "file" extra or from saved state. When it is null, onCreate builds no
	 * template, spinner or list.
	 */
	private String mParamFile;
	/**
	 * True while onCreate or reload fill the widgets, so setChecked calls made by code are not
	 * saved as user edits.
	 */
	private boolean mLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (!Data.mInit) Data.init(this);
		String paramExampleFile=null;
		mLoading=true;
		// After recreation the file and page come from saved state and the "copy" extra is not
		// read, so a copy is only made on first creation.
		if (savedInstanceState != null) {
			mParamFile=savedInstanceState.getString("file");
			mCurrentPage=savedInstanceState.getInt("page");
		} else {
			mParamFile=null;
			Bundle extras = getIntent().getExtras();
			if (extras!=null) {
				mParamFile=extras.getString("file");
				paramExampleFile=extras.getString("copy");
			}
			mCurrentPage=0;
		}
		if (mParamFile!=null) {
			mTemplate=new ModelTemplate();
			mCBImage=new CheckBox(this);
			mCBImage.setText("Image");
			mCBImage.setTextAppearance(this, android.R.style.TextAppearance_Large);
			mCBImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					if (!mLoading) {
						ModelPage p=mTemplate.getPage(mCurrentPage);
						if (p!=null) {
							// A checked box stores 0 and a cleared box stores -1 under
							// EXTRA_IMAGE, and the template is saved at once.
							p.setExtraInt(ModelPage.EXTRA_IMAGE, isChecked ? 0 : -1);
							mTemplate.save(null);
						}
					}
				}
			});
			mCBNotes=new CheckBox(this);
			mCBNotes.setText("Notes");
			mCBNotes.setTextAppearance(this, android.R.style.TextAppearance_Large);
			mCBNotes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					if (!mLoading) {
						mTemplate.getPage(mCurrentPage).setExtraInt(ModelPage.EXTRA_NOTES, isChecked ? 0 : -1);
						mTemplate.save(null);
					}
				}
			});
			mPagesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			mPagesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpnPage = findViewById(R.id.spn_page);
			mSpnPage.setAdapter(mPagesAdapter);
			mSpnPage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// reload(true) calls setSelection, which can fire this listener. Comparing
					// with mCurrentPage stops the same page from being reloaded a second time.
					if (mCurrentPage!=position) {
						mCurrentPage=position;
						reload(false);
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
			mLVFields=findViewById(R.id.template_fields);
			// The header and footer are added before setAdapter, so the image checkbox occupies
			// list position 0 ahead of the field rows.
			mLVFields.addHeaderView(mCBImage);
			mLVFields.addFooterView(mCBNotes);
			mTemplateAdapter=new TemplateAdapter(this);
			mLVFields.setAdapter(mTemplateAdapter);
			mLVFields.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ModelPage p=mTemplate.getPage(mCurrentPage);
					ItemHolder item=(ItemHolder)parent.getItemAtPosition(position);
					Intent i = new Intent(view.getContext(), ActivityTemplateEdit.class);
					i.putExtra("name", item.name);
					i.putExtra("id", item.id);
					i.putExtra("type", ModelTemplate.getITypeFromDesc(item.desc));
					char type=ModelTemplate.getTypeFromDesc(item.desc);
					// For list, option and calculated fields, tabs in the stored value become
					// newlines for the editor, so "a\tb" is shown as two lines.
					if (type==ModelTemplate.TYPE_LIST || type==ModelTemplate.TYPE_OPTS || type==ModelTemplate.TYPE_CALC) { 
						String f=p.getFieldValue(item.id); 
						i.putExtra("values", (f!=null ? f.replace('\t', '\n') : "")); 
					}
					// The current field names and ids are sent as parallel arrays in list order.
					i.putExtra("fields", mTemplateAdapter.getFields());
					i.putExtra("ids", mTemplateAdapter.getFieldsIds());
					i.putExtra("options", p.getFieldOptions(item.id));
					i.putExtra("info", p.getFieldInfo(item.id));
					i.putExtra("icon", p.getFieldIcon(item.id));
					i.putExtra("checkbox", p.isFieldCheckbox(item.id));
					startActivityForResult(i, ACTIVITY_TEMPLATE_EDIT);	
				}
			});
			setTitle("Template: "+mParamFile);
			// Load template
			String result;
			if (paramExampleFile==null) {
				result=mTemplate.load(mParamFile);
			} else {
				result=mTemplate.copy(mParamFile, paramExampleFile);
			}
			// load and copy return a status in the first character, followed by an optional
			// message. '0' means loaded, '1' means created, and any other character is an error
			// whose message is appended to the toast.
			switch(result.charAt(0)) {
				case '0': // Template loaded
					reload(true);
					if (result.length()>1)
						Toast.makeText(this,result.substring(1),Toast.LENGTH_LONG).show();
					break;
				case '1': // Template created
					// A new template gets one page, so reload can fetch page 0. Saving under
					// mParamFile writes it to that name.
					if (mTemplate.getPageCount()==0) mTemplate.addPage(false);
					mTemplate.save(mParamFile);
					reload(true);
					Toast.makeText(this,getString(R.string.msg_template_created),Toast.LENGTH_LONG).show();
					break;
				default: // Error
					Toast.makeText(this,getString(R.string.msg_template_invalid_file)+(result.length()>1 ? ": "+result.substring(1) : ""),Toast.LENGTH_LONG).show();
					break;
			}
		}
		mLoading=false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.template, menu);
		return true;
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId=item.getItemId();
		if (itemId==R.id.itm_edit_page) {
			ModelPage p=mTemplate.getPage(mCurrentPage);
			DialogManager dialog=new DialogManager();
			StringBuilder sb=new StringBuilder(200);
			// The dialog spec is DLG_PAGE_EDIT, the title, the EXTRA_ITEMS value and the border
			// joined by tabs, and DialogManager parses it.
			sb.append(DialogManager.DLG_PAGE_EDIT).append("\t").append(p.getTitle()).append("\t")
			.append(p.getExtraInt(ModelPage.EXTRA_ITEMS)).append("\t")
			.append(p.getBorder());
			dialog.show(getSupportFragmentManager(), sb.toString());
			return true;
		} else if (itemId==R.id.itm_create_page) {
			DialogManager dialog=new DialogManager();
			StringBuilder sb=new StringBuilder(200);
			// A new page uses the same dialog, with "\n" in the title slot and 0 for the items and
			// border slots.
			sb.append(DialogManager.DLG_PAGE_EDIT).append("\t")
			.append("\n").append("\t")
			.append("0").append("\t")
			.append("0");
			dialog.show(getSupportFragmentManager(), sb.toString());
			return true;
		} else if (itemId==R.id.itm_create_field) {
			// A field can be added only when the page's EXTRA_ITEMS is zero or less; otherwise a
			// toast explains the refusal.
			if (mTemplate.getPage(mCurrentPage).getExtraInt(ModelPage.EXTRA_ITEMS)<=0) {
				Intent i = new Intent(this, ActivityTemplateEdit.class);
				// No id extra is sent. onActivityResult treats an id of 0 or less as a new field.
				i.putExtra("name", "");
				i.putExtra("fields", mTemplateAdapter.getFields());
				i.putExtra("ids", mTemplateAdapter.getFieldsIds());
				startActivityForResult(i,ACTIVITY_TEMPLATE_EDIT);
			} else {
				Toast.makeText(this,getString(R.string.msg_cant_create_field),Toast.LENGTH_LONG).show();
			}
			return true;
		} else if (itemId==R.id.itm_send_mail) {
			// send template via email
			try{
				Intent intent = new Intent(Intent.ACTION_SEND); 
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+" template file"); 
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_email_import) + " \n"+Data.mPathTemplates.toString()); 
				// The attachment is the template file in Data.mPathTemplates. FileProvider turns
				// it into a content URI, and the authority string must match the provider declared
				// for the app. The read grant lets the chosen mail app open the file. Failures,
				// such as a file outside the provider's configured roots, end in the toast below.
				File attch=new File(Data.mPathTemplates,mTemplate.getName()+ModelTemplate.EXTENSION);
				intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), "es.fentenia.rpgchars_lib.fileprovider", attch));
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(intent, getString(R.string.msg_send_email))); 
			} catch(Exception e){
				Toast.makeText(this, getString(R.string.err_send_email) + e.toString(), Toast.LENGTH_SHORT).show(); 
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override 
	public void onDialogManagerEvent(DialogManager fragment, int action, Object extra, Object extra2) { 
		switch (action) {
			case DialogManager.EVENT_PAGE_DELETE: // Delete page
				mTemplate.deletePage(mCurrentPage);
				// At least one page is kept so that reload can still fetch page 0.
				if (mTemplate.getPageCount()<1) mTemplate.addPage(true);
				mCurrentPage=0;
				reload(true); 
				break;
			case DialogManager.EVENT_PAGE_DELETE_REQUEST: // Confirm page delete
				new DialogManager().show(getSupportFragmentManager(), DialogManager.DLG_PAGE_DELETE);
				break;
			case DialogManager.EVENT_PAGE_EDIT: // Create or edit page
				// extra holds the page title, and extra2 holds tab-separated flags for new page,
				// items page and border. For example, "1\t0\t-" adds a page, sets EXTRA_ITEMS to
				// -1 and clears the border.
				String[] data=((String)extra2).split("\t"); // new page; items page; border
				if (data.length>2) {
					if (data[0].equals("1")) {
						mTemplate.addPage(true);
						// The new page is last. reload(true) refreshes the spinner titles and
						// selects it before its title is set below.
						mCurrentPage=mTemplate.getPageCount()-1;
						reload(true);
					}
					ModelPage p=mTemplate.getPage(mCurrentPage);
					p.setTitle((String)extra);
					if (data[1].equals("1")) {
						p.setExtraInt(ModelPage.EXTRA_ITEMS, 0);
						// Turning a page into an items page removes its existing fields.
						p.clearFields();
					} else {
						p.setExtraInt(ModelPage.EXTRA_ITEMS, -1);
					}
					p.setBorder(data[2].equals("-") ? null : data[2]);
					mTemplate.save(null);
					reload(true);
				}
				break;
		} 
		// This runs after every action, including ones the switch does not handle, so each event
		// ends saved and with the field rows refreshed.
		mTemplate.save(null);
		reload(false);
	} 

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode==ACTIVITY_TEMPLATE_EDIT) {
			if (resultCode==RESULT_OK) { // Field saved : type, name, id, values, info, options, icon, checkbox, old_name
				if (intent!=null) {
					ModelPage p=mTemplate.getPage(mCurrentPage);
					char type=ModelTemplate.getTypeFromDesc(intent.getStringExtra("type"));
					int id=intent.getIntExtra("id", 0);
					// An id above 0 means an existing field, which is updated in place; otherwise
					// a new ModelField with id 0 is added.
					if (id>0) { // Update
						p.setFieldType(id, type);
						p.setFieldValue(id, intent.getStringExtra("values"));
						p.setFieldInfo(id, intent.getStringExtra("info"));
						p.setFieldOptions(id, intent.getStringExtra("options"));
						p.setFieldIcon(id, intent.getStringExtra("icon"));
						p.setFieldCheckbox(id, intent.getBooleanExtra("checkbox", false));
						// position is 1-based, and 0 means unchanged. For example, 3 moves the
						// field to index 2.
						if (intent.getIntExtra("position", 0)>0)
							p.setFieldPosition(id, intent.getIntExtra("position", 0)-1);
						// The field is renamed only when the returned name differs from old_name.
						if (!intent.getStringExtra("name").equals(intent.getStringExtra("old_name")))
							p.renameField(id, intent.getStringExtra("name"));
					} else { // New : type, name, values, icon, options, info, checkbox
						p.add(new ModelField(0, type, intent.getStringExtra("name"), intent.getStringExtra("values"), intent.getStringExtra("icon"),
								intent.getStringExtra("options"), intent.getStringExtra("info"),intent.getBooleanExtra("checkbox", false)));
					}
					mTemplate.save(null);
					reload(false);
				}
			} else if (resultCode==RESULT_FIRST_USER) { // Delete field
				int id=intent!=null ? intent.getIntExtra("id", 0) : 0;
				if (id>0) {
					// id valid
					if (mTemplate.getPage(mCurrentPage).deleteField(id))
						Toast.makeText(this,"Field deleted",Toast.LENGTH_LONG).show();
					mTemplate.save(null);
					reload(false);
				}
			}
		} 
	}

	protected void onSaveInstanceState(Bundle outState) {
		// These keys are the ones onCreate reads back when savedInstanceState is present.
		outState.putInt("page", mCurrentPage);
		outState.putString("file", mParamFile);
		super.onSaveInstanceState(outState);
	}

	/**
	 * With pages set, this also rebuilds the spinner titles and reselects mCurrentPage. Otherwise
	 * it refreshes only the border, checkboxes and field rows of the current page.
	 */
	private void reload(boolean pages) {
		// Raised first so that the setChecked calls below do not trigger the checkbox listeners'
		// save.
		mLoading=true;
		if (pages) {
			reloadPages();
			mSpnPage.setSelection(mCurrentPage);
		}
		ModelPage page=mTemplate.getPage(mCurrentPage);
		String border=page.getBorder();
		if (border!=null) {
			try {
				// The border is the name of a drawable resource in this package. An unknown name
				// gives 0, which removes the background, so the padding is reset as below.
				int resId=getResources().getIdentifier(border, "drawable", getPackageName());
				mLVFields.setBackgroundResource(resId);
				// A border name that does not resolve to a drawable gives id 0. That clears the
				// background, and the padding is then zeroed as in the other branches.
				if (resId==0) mLVFields.setPadding(0, 0, 0, 0);
			} catch (Exception e) {
				mLVFields.setBackgroundResource(0);
				mLVFields.setPadding(0, 0, 0, 0);
			}
		} else {
			mLVFields.setBackgroundResource(0);
			mLVFields.setPadding(0, 0, 0, 0);
		}
		int imageId=page.getExtraInt(ModelPage.EXTRA_IMAGE);
		int notesId=page.getExtraInt(ModelPage.EXTRA_NOTES);
		// Populate Fields List
		mCBImage.setChecked(imageId>0);
		mCBNotes.setChecked(notesId>0);
		mTemplateAdapter.clear();
		// Rows follow the order of getKeys. desc is the display text that ModelTemplate gives for
		// the type.
		for (int id : page.getKeys()) {
			char type = page.getFieldType(id);
			mTemplateAdapter.add(new ItemHolder(id, type, page.getFieldName(id),ModelTemplate.getDesc(type), page.getFieldIcon(id), page.isFieldCheckbox(id)));
		}
		mTemplateAdapter.notifyDataSetChanged();
		mLoading=false;
	}

	private void reloadPages() {
		// Spinner entries are the page titles in template order, so a spinner position equals a
		// page index.
		mPagesAdapter.clear();
		for (String field : mTemplate.getPageTitles())
			mPagesAdapter.add(field);
		mPagesAdapter.notifyDataSetChanged();
	}

	// -------------------------
	// Adapter for template fields
	// -------------------------
	private class TemplateAdapter extends ArrayAdapter<ItemHolder>{
		private Context mContext;

		public TemplateAdapter(Context context) {
			super(context, R.layout.list_item_fields);
			mContext=context;
		}

		/**
		 * Field names in adapter order, parallel to getFieldsIds.
		 */
		public String[] getFields() {
			ArrayList<String> result=new ArrayList<String>();
			for (int i=0;i<getCount();i++)
				result.add(getItem(i).name);
			return result.toArray(new String[0]);
		}

		/**
		 * Ids are turned into strings so both arrays travel in the intent as String[].
		 */
		public String[] getFieldsIds() {
			ArrayList<String> result=new ArrayList<String>();
			for (int i=0;i<getCount();i++)
				result.add(""+getItem(i).id);
			return result.toArray(new String[0]);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Holder pattern: a row is inflated and its children looked up once, then reused
			// through the view's tag when recycled.
			if (convertView==null) {
				convertView=getLayoutInflater().inflate(R.layout.list_item_fields, null);
				holder=new ViewHolder();
				holder.icon=convertView.findViewById(R.id.item_icon1);
				holder.type=convertView.findViewById(R.id.item_key);
				holder.type.setTextColor(mContext.getResources().getColor(R.color.fg_field_type));
				holder.name=convertView.findViewById(R.id.item_value);
				holder.name.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
				convertView.setTag(holder);
			} else {
				holder=(ViewHolder)convertView.getTag();
			}
			ItemHolder f=getItem(position);
			holder.type.setText(f.desc+" ");  //field type
			holder.name.setText(f.name); // field name
			// The icon is chosen in this order: none for a separator, the checkbox marker, none
			// for a stat field, an asset icon, and otherwise the default icon.
			if (f.type==ModelTemplate.TYPE_SEP) { // Separator: no icon
				holder.icon.setImageDrawable(null);
			} else if (f.checkbox) {
				holder.icon.setImageDrawable(mContext.getResources().getDrawable(android.R.drawable.checkbox_on_background));
			} else {
				if (f.type==ModelTemplate.TYPE_STAT) { // Effect type: no icon
					holder.icon.setImageDrawable(null);
				} else if (f.icon!=null) {
					try {
						// Icon names are file names under the assets folder icons/. A missing or
						// unreadable file falls back to the default icon.
						InputStream in=getAssets().open("icons/"+f.icon);
						holder.icon.setImageDrawable(Drawable.createFromStream(in, null));
						in.close();
					} catch (Exception e) {
						holder.icon.setImageResource(R.drawable.ic_item); // If not found set default icon
					}
				} else {
					holder.icon.setImageResource(R.drawable.ic_item); // If blank set default icon
				}
			}
			return(convertView);
		}

	}
	
	/**
	 * One list row. desc holds the type description from ModelTemplate.getDesc.
	 */
	private class ItemHolder {
		protected int id;
		protected char type;
		protected String name;
		protected String desc;
		protected String icon;
		protected boolean checkbox;
		
		public ItemHolder(int id,char type,String name,String desc,String icon,boolean checkbox) {
			this.id=id;
			this.type=type;
			this.name=name;
			this.desc=desc;
			this.icon=icon;
			this.checkbox=checkbox;
		}
	}
	
	/**
	 * Caches the three child views of a row so getView avoids repeated lookups.
	 */
	private class ViewHolder {
		protected TextView type,name;
		protected ImageView icon;
	}

}
