package fi.selbenix.booklibraryui.controllers

import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMediaFilterPickerItemBinding

/** A row of the filter selector page. */
class FilterItemViewHolder(val binding: BooklibraryuiMediaFilterPickerItemBinding) : RecyclerView.ViewHolder(binding.root)
