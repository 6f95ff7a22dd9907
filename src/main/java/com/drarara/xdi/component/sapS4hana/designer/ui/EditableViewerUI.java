/*
 * Builds an SWT/JFace table for editing rows whose values are all kept as strings keyed by column
 * header. It has two modes. In TABLE mode each IElement is one row and each ColumnInfo is one
 * column, and editing adds a toolbar with add and delete buttons plus a text or checkbox editor
 * per column. In LIST mode the content provider flattens the elements into header/value pairs
 * shown in two columns, and edits are written back into the first input element. createControl
 * must run before setInput because setInput uses the viewer, and content listeners receive the row
 * count after setInput, add and delete.
 */
package com.drarara.xdi.component.sapS4hana.designer.ui;

import com.indy.ui.custom.out.common.properties.AbstractUnboundedControl;
import com.drarara.xdi.component.sapS4hana.designer.Messages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class EditableViewerUI {
	
	/**
	 * The list passed to setInput is used by the viewer and changed in place by add and delete, so
	 * the caller sees those changes.
	 */
	private List<IElement> input;


	enum Mode {
		TABLE, LIST
	}

	enum DataType {
		STRING, BOOLEAN, INTEGER
	}
	
	
	public static class ColumnInfo implements Serializable {
		private static final long serialVersionUID = 6813246585087159428L;
		String header;
		String tooltip;
		DataType type;
		String maxSize;
		
		
		public ColumnInfo() {
			super();
		}
		/**
		 * Leaves maxSize null.
		 */
		public ColumnInfo(String header, DataType type, String tooltip) {
			super();
			this.header = header;
			this.type = type;
			this.tooltip = tooltip;
		}
		
	}
	
	public static class Element implements IElement, Serializable {
		private static final long serialVersionUID = 7347735439446067757L;
		
		/**
		 * getText returns "" for a header with no entry.
		 */
		private Map<String, String> datas = new HashMap<String, String>();
		// Column infos by header, filled lazily to get the typed value for SAP
		private Map<String,ColumnInfo> _columnInfos;
		private Collection<ColumnInfo> columnInfos;

		public Element() {
		}
		
		/**
		 * The column collection is copied, but the datas map is stored as given, so later changes
		 * to it show in this element.
		 */
		public Element(Collection<ColumnInfo> columnInfos, Map<String, String> datas) {
			this.columnInfos = new ArrayList<EditableViewerUI.ColumnInfo>(columnInfos);
			_columnInfos = new HashMap<String, EditableViewerUI.ColumnInfo>();
			this.datas = datas;
		}
		
		
		@Override
		public String getText(String columnName) {
			String s= datas.get(columnName);
			if (s==null) {
				return "";
			}
			return s;
		}
		
		@Override
		public void setText(String columnName, String value) {
			datas.put(columnName, value);
		}

		@Override
		public Collection<ColumnInfo> getColumnInfo() {
			return this.columnInfos;
		}
		
		@Override
		public Object getValueForSAP(String header) {
			// The lookup is rebuilt from every column info whenever the header is not yet cached;
			// with duplicate headers the last one wins.
			if (_columnInfos.get(header)==null) {
				for (ColumnInfo c : columnInfos) {
					_columnInfos.put(c.header, c);
				}
			}
			
			ColumnInfo i = _columnInfos.get(header);
			switch (i.type) {
			case BOOLEAN:
				return Boolean.valueOf(datas.get(header)); 
			case INTEGER:
				try {
					return Integer.valueOf(datas.get(header)); 
				} catch (NumberFormatException e) {
					// not a number: the text as it is, as for a string
					return datas.get(header);
				}
			case STRING:
			default:
				return datas.get(header);
			}
		}
	}
	
	public interface IElement {
		public String getText(String columnName);
		public void setText(String columnName, String value);
		public Collection<ColumnInfo> getColumnInfo();
		public Object getValueForSAP(String header);
	}


	private Label labelRowNumber = null;
	private TableViewer viewer;
	private ToolItem deleteIt;
	private List<IContentListener> listeners = new ArrayList<IContentListener>();

	/**
	 * Columns come from colsMap.values(), so their order follows the HashMap and not the table's
	 * columns. Selecting the new row fires the selection listener, which enables the delete
	 * button.
	 */
	private void handleAddRow(Collection<ColumnInfo> columns) {
		IElement e = null;
		input.add(e = new Element(columns, new HashMap<String, String>()));
		viewer.refresh();
		viewer.reveal(e);
		viewer.setSelection(new StructuredSelection(e));
		notifyContentListeners(input.size());
	}

	/**
	 * Removes every selected element from the input list, and then refreshes the viewer so the
	 * rows disappear.
	 */
	private void handleDeleteRow() {
		input.removeAll(((IStructuredSelection)viewer.getSelection()).toList());
		viewer.refresh();
		notifyContentListeners(input.size());
	}

	/**
	 * The row-count label exists only for a read-only TABLE control, so in other cases only the
	 * listeners are informed.
	 */
	public void setInput(List<IElement> input) { 
		this.input = input;
		viewer.setInput(this.input);
		notifyContentListeners(input.size());
		if (this.labelRowNumber!=null) {
			this.labelRowNumber.setText(Messages.bind(Messages.EditableViewerUI_1,input.size()));
		}
	}

	public TableViewer getViewer() {
		return viewer;
	}

	/**
	 * colsMap is filled by the TABLE column loop below, after the add listener is created. The
	 * listener reads it only at click time, so it sees all columns.
	 */
	public Composite createControl(Composite parent,final List<ColumnInfo> columns, final Mode mode, boolean enableEdition) {

		Composite main =new Composite(parent, SWT.NONE);
		main.setLayout(new GridLayout());
		Map<String, ColumnInfo> colsMap =new HashMap<String, EditableViewerUI.ColumnInfo>();
		
		if (enableEdition == true && mode==Mode.TABLE) {
			ToolBar tb =new ToolBar(main,SWT.FLAT | SWT.HORIZONTAL);
			tb.setLayoutData(new GridData());
			ToolItem addItem =new ToolItem(tb, SWT.PUSH);
			addItem.setToolTipText(Messages.EditableViewerUI_2);
			addItem.setImage(AbstractUnboundedControl.addIcon);
			addItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					handleAddRow(colsMap.values());
				}
			});
			
			ToolItem deleteItem =new ToolItem(tb, SWT.PUSH);
			deleteItem.setToolTipText(Messages.EditableViewerUI_3);
			deleteItem.setImage(AbstractUnboundedControl.delIcon);
			deleteItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					handleDeleteRow();
				}
			});
			// Stays disabled until the selection listener sees a non-empty selection.
			deleteItem.setEnabled(false);
			deleteIt = deleteItem;
		}

		viewer =new TableViewer(main,SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		if (enableEdition == true && mode==Mode.TABLE) {
			viewer.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					if (deleteIt != null) {
						deleteIt.setEnabled(!event.getSelection().isEmpty());
					}
				}
			});
		}
		viewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		
		if (Mode.LIST == mode) {
			// Each element gives one {header, text} pair per column info, e.g. two elements with
			// columns A and B give the four rows A, B, A, B.
			viewer.setContentProvider(new ArrayContentProvider(){
				public Object[] getElements(Object inputElement) {
					List l = (List)inputElement;
					List<String[]> res = new ArrayList<String[]>();
					if(!l.isEmpty()) {
						for (Object o : l) {
							for (ColumnInfo s : ((IElement)o).getColumnInfo()) {
								res.add(new String[]{s.header, ((IElement)o).getText(s.header)});
							}
						}
					}
					return res.toArray(new Object[res.size()]);
				}
			});
		} else {
			viewer.setContentProvider(new ArrayContentProvider());	
		}
		
		viewer.getTable().setLinesVisible(true);
		viewer.getTable().setHeaderVisible(true);
		
		if (mode==Mode.TABLE) {
			for (ColumnInfo inf : columns) {
				colsMap.put(inf.header, inf);
				TableViewerColumn c =new TableViewerColumn(viewer, SWT.LEFT);
				c.getColumn().setText(inf.header);
				c.getColumn().setWidth(100);
				if (inf.tooltip!=null) { 
					c.getColumn().setToolTipText(inf.tooltip);
				}
				
				// Each provider keeps its own column's header from the loop variable, so every
				// column reads its own key.
				c.setLabelProvider(new ColumnLabelProvider(){
					public String getText(Object element) {
						return ((IElement)element).getText(inf.header);
					}
				});
				if (enableEdition) {

					c.setEditingSupport(new EditingSupport(viewer) {
						// A checkbox edit arrives as a Boolean and is stored as "true" or "false",
						// which getValue and getValueForSAP parse back.
						protected void setValue(Object element, Object value) {
							((IElement)element).setText(inf.header, value.toString());
							viewer.refresh(element);
						}
						protected Object getValue(Object element) {
							if (inf.type == DataType.BOOLEAN) {
								return Boolean.valueOf(((IElement)element).getText(inf.header));
							}
							return ((IElement)element).getText(inf.header);
						}
						
						// INTEGER columns fall to the default text editor with no numeric check;
						// getValueForSAP then returns non-numeric text unchanged.
						protected CellEditor getCellEditor(Object element) {
							switch (inf.type) {
							case BOOLEAN:
								return new CheckboxCellEditor(viewer.getTable(), SWT.NONE);
							case STRING:
							default:
								return new TextCellEditor(viewer.getTable());
							}
						}
						protected boolean canEdit(Object element) {
							return true ;
						}
					});
				}
			}
			
			// Shown only in read-only mode; setInput fills it with the row count.
			if(!enableEdition){
				labelRowNumber= new Label(main, SWT.NONE);
				labelRowNumber.setLayoutData(new GridData(GridData.END, GridData.FILL, true, false));
			}
			// Returning here skips the tooltip support enabled at the end, so TABLE mode relies on
			// the column header tooltips set above.
			return main;
		} else {
			TableViewerColumn c =new TableViewerColumn(viewer, SWT.LEFT);
			c.getColumn().setText(Messages.EditableViewerUI_4);
			c.getColumn().setWidth(100);
			c.setLabelProvider(new ColumnLabelProvider(){
				public String getText(Object element) {
					return ((String[])element)[0];
				}
				
				@Override
				public String getToolTipText(Object element) {
					// The tooltip is taken from the first element's column info whose header
					// matches the row's header.
					if (!input.isEmpty()) {
						for (ColumnInfo c : input.get(0).getColumnInfo()) {
							if(c.tooltip != null && c.header.equals(((String[])element)[0])) {
								return c.tooltip;
							}
						}
					}
					return super.getToolTipText(element);
				}
			});
			
			c =new TableViewerColumn(viewer, SWT.LEFT);
			c.getColumn().setText(Messages.EditableViewerUI_5);
			c.getColumn().setWidth(250);
			c.setLabelProvider(new ColumnLabelProvider(){
				public String getText(Object element) {
					return ((String[])element)[1];
				}
			});
			if (enableEdition) {

				c.setEditingSupport(new EditingSupport(viewer) {
					protected void setValue(Object element, Object value) {
						String e[] = (String[]) element;
						// Changing the pair in place lets refresh show the new value without
						// rebuilding the rows from the input.
						e[1] = value.toString();
						// Also store the edited value in the first input element
						input.get(0).setText(e[0],e[1]);
						viewer.refresh(element);
					}
					protected Object getValue(Object element) {
						String e[] = (String[]) element;
						return e[1];
					}
					
					protected CellEditor getCellEditor(Object element) {
						// Only text edition available here
						return new TextCellEditor(viewer.getTable());
					}
					protected boolean canEdit(Object element) {
						return true ;
					}
				});
			}
			
		}
		
		// NO_RECREATE keeps the tooltip instead of rebuilding it while the pointer moves within
		// the same cell.
		ColumnViewerToolTipSupport.enableFor(viewer,ToolTip.NO_RECREATE);

		return main;
	}
	
	public void addContentListener(IContentListener listener) {
		this.listeners.add(listener);
	}

	/**
	 * Listeners are called in the order they were added, and a negative count is not passed on.
	 */
	private void notifyContentListeners(int rownumbers) {
		for (IContentListener l : listeners) {
			if (rownumbers>=0) {
				l.handleContentChanged(rownumbers);
			}
		}
	}
	public interface IContentListener { 
		public void handleContentChanged(int rownumbers);
	}
}
