/*
 * Lists files for a ListView. Each row shows the file name, the last-modified date and time and,
 * unless hidden, a checkbox. Each File is copied into a FileItem that holds its name, time and
 * path, so later changes to the file on disk do not appear. Checked rows are kept as Integer
 * positions in bChecked. Callers read those positions through getCheckedFiles and turn each one
 * into a path with getFilePath.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileBaseAdapter extends BaseAdapter {

	private Activity parent;
	/**
	 * FileItem entries in the order they were added. A position here is the same position in the
	 * list view and in bChecked.
	 */
	private ArrayList calendarFiles;
	/**
	 * Integer positions of the checked rows, in the order they were checked.
	 */
	private ArrayList bChecked;
	private boolean mHideCheckbox = false;

	private boolean mTextViewColorSet = false;
	private int mTextViewColor;
	
	public FileBaseAdapter(Activity parent, List<File> fileListing){
		this.parent = parent;
		calendarFiles = new ArrayList();
		for (File file : fileListing){
			calendarFiles.add(new FileItem(file.getName(), file.lastModified(), file.getPath()));
		}
		bChecked = new ArrayList();	
	}

	/**
	 * Starts empty; addItem fills it. A textViewColor of -1 keeps the layout's text colour.
	 */
	public FileBaseAdapter(Activity parent, int textViewColor, boolean hideCheckbox){
		this(parent, new ArrayList<File>());
		mTextViewColorSet = textViewColor != -1;
		mTextViewColor = textViewColor;
		mHideCheckbox = hideCheckbox;
	}

	public void addItem(File file){
		calendarFiles.add(new FileItem(file.getName(), file.lastModified(), file.getPath()));
	}

	public String getFilePath(int position){
		return ((FileItem) calendarFiles.get(position)).path;
	}

	public int getCount(){
		return calendarFiles.size();
	}

	public Object getItem(int position)
	{
		return calendarFiles.get(position);
	}

	//method returns arraylist with checked items
	public ArrayList getCheckedFiles()
	{
		return bChecked;
	}

	/**
	 * Marks row 0 as checked. The box shows the tick when getView next builds that row.
	 */
	public void checkFirst()
	{
		bChecked.add(0);
	}

	public int getViewTypeCount() {
		// Every position is its own view type, so a recycled row handed back to getView was built
		// for that same position. An empty list still reports 1, because the type count may not be
		// 0.
		return calendarFiles.size()==0 ? 1 : calendarFiles.size() ;
	}

	public int getItemViewType(int pos) {
		return pos;
	}

	public long getItemId(int pos)
	{
		return pos;
	}	

	//returns a View object with the given attributes, if none, then create one
	public View getView(final int pos, View inView, ViewGroup parent) 
	{
		ViewHolder holder;
		// A new row is inflated and set up once. The hide and colour choices are fixed at
		// construction, so a recycled row already carries them.
		if (inView == null ) {
			LayoutInflater inflater = (LayoutInflater) this.parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inView = inflater.inflate(R.layout.file_list_item, null);
			holder = new ViewHolder();
			holder.fileName = (TextView) inView.findViewById(R.id.fileName);
			holder.fileTimeStamp = (TextView) inView.findViewById(R.id.fileTimeStamp);
			holder.selected = (CheckBox) inView.findViewById(R.id.fileSelected);
			if (mHideCheckbox){
				holder.selected.setVisibility(View.GONE);
			}
			if (mTextViewColorSet){
				holder.fileName.setTextColor(mTextViewColor);
				holder.fileTimeStamp.setTextColor(mTextViewColor);
			}
			inView.setTag(holder);

		}else {
			holder = (ViewHolder) inView.getTag();
		}
		holder.fileName.setText(((FileItem) calendarFiles.get(pos)).getName());
		// The date text comes from CalendarUtils. The time comes from the default locale's time
		// format. Both use the same modification time.
		java.text.DateFormat dfTime = DateFormat.getTimeInstance();
		holder.fileTimeStamp.setText(CalendarUtils.getDateAsString(((FileItem) calendarFiles.get(pos)).lastModified(), 3, this.parent) + " " +
				dfTime.format(new Date(((FileItem) calendarFiles.get(pos)).lastModified())));
		
		if (!mHideCheckbox){
			if (bChecked.contains(pos))
				holder.selected.setChecked(true);
			holder.selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked)
					{
						bChecked.add(pos);
					}
					else
					{
						// indexOf boxes pos to an Integer, and remove then takes the index it
						// returns. Calling remove(pos) directly would remove the entry stored at
						// index pos, not the value pos.
						bChecked.remove(bChecked.indexOf(pos));
					}
					
				}
			});
		}
		
		return inView;
	}

	//class that maintains the views for each row
	public static class ViewHolder{
		//view for the texts
		public TextView fileName;
		public TextView fileTimeStamp;
		CheckBox selected;
	}
	
	private class FileItem implements Comparable<FileItem>{
		String name;
		long lastMod;
		String path;
		
		private FileItem(String inName, long inLastMod, String inPath){
			name = inName;
			lastMod = inLastMod;
			path = inPath;
		}
		
		private String getName(){
			return name;
		}
		
		private long lastModified(){
			return lastMod;
		}

		@Override
		public int compareTo(FileItem another) {
			// Orders items by modification time, oldest first; equal times compare as 0.
			if (another.lastModified() > lastMod)
				return -1;
			if (another.lastModified() < lastMod)
				return 1;
			return 0;
			
		}
		
	}
}
