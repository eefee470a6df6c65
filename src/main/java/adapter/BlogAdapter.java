/*
 * Feeds a RecyclerView with an optional category header followed by blog posts that arrive one at
 * a time. Every position calculation goes through hasHeader, which decides whether position 0 is
 * the header and so shifts each post's index by one. The header row is rebuilt from the whole
 * category list on each bind. A post row gets its title, a meta line filled from a string
 * template, a plain-text excerpt, its categories and an optional thumbnail.
 */
package adapter;

import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.w38s.BlogSinglePostActivity;

import java.util.ArrayList;
import java.util.List;

import model.BlogCategory;
import model.BlogPost;

import web.id.isipulsa.appkita.R;

/**
 * The blog list: a row of categories on top (once they are set), then the posts. A tapped post
 * opens BlogSinglePostActivity with its slug.
 */
public class BlogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_CATEGORIES = 0;
    private static final int TYPE_POST = 1;

    /**
     * Holds whatever list was passed to setCategories; the header rows are read straight from it
     * at bind time.
     */
    private List<BlogCategory> categories;
    private final List<BlogPost> posts = new ArrayList<>();

    /** Null until setCategories is called. */
    public List<BlogCategory> getCategories() {
        return categories;
    }

    /**
     * Compares header presence before and after the swap so the right change is signalled: a
     * header that already existed is rebound in place at 0, and a newly appearing one is inserted
     * at 0. When neither the old nor the new list gives a header, nothing is signalled.
     */
    public void setCategories(List<BlogCategory> categories) {
        boolean hadHeader = hasHeader();
        this.categories = categories;
        if (hadHeader) {
            notifyItemChanged(0);
        } else if (hasHeader()) {
            notifyItemInserted(0);
        }
    }

    public void addPost(BlogPost post) {
        posts.add(post);
        // getItemCount already includes the new post, so count minus one is its adapter position
        // whether or not the header is shown.
        notifyItemInserted(getItemCount() - 1);
    }

    private boolean hasHeader() {
        // An empty list counts as no header, so setCategories with an empty list adds no row.
        return categories != null && !categories.isEmpty();
    }

    @Override
    public int getItemViewType(int position) {
        return hasHeader() && position == 0 ? TYPE_CATEGORIES : TYPE_POST;
    }

    @Override
    public int getItemCount() {
        return posts.size() + (hasHeader() ? 1 : 0);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_CATEGORIES) {
            return new CategoriesHolder(inflater.inflate(R.layout.blog_category_list, parent, false));
        }
        return new PostHolder(inflater.inflate(R.layout.blog_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CategoriesHolder) {
            LinearLayout container = ((CategoriesHolder) holder).container;
            // The holder may be recycled, so old chips are removed before one chip per category is
            // inflated, for example "News (12)".
            container.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            for (BlogCategory category : categories) {
                TextView chip = (TextView) inflater.inflate(R.layout.blog_category_item, container, false);
                chip.setText(category.getName() + " (" + category.getTotalPosts() + ")");
                container.addView(chip);
            }
            return;
        }
        PostHolder h = (PostHolder) holder;
        // Posts sit one past their list index while the header is shown: with categories set,
        // adapter position 3 reads posts.get(2).
        BlogPost post = posts.get(position - (hasHeader() ? 1 : 0));
        h.title.setText(post.getTitle());
        // The blog_post_meta string carries {AUTHOR}, {DATE} and {COMMENTS} placeholders, and each
        // is replaced with the post's value.
        h.meta.setText(h.itemView.getContext().getString(R.string.blog_post_meta)
                .replace("{AUTHOR}", post.getAuthor())
                .replace("{DATE}", post.getDate())
                .replace("{COMMENTS}", String.valueOf(post.getTotalComments())));
        // HTML markup is dropped before cutting. A 200-character body shows its first 150
        // characters plus "...", and one of 150 characters or fewer is shown whole.
        String text = Html.fromHtml(post.getContent()).toString().trim();
        h.excerpt.setText(text.length() > 150 ? text.substring(0, 150) + "..." : text);
        h.category.setText(post.getCategories() == null ? "" : String.join(", ", post.getCategories()));
        // Visibility is set in both branches because holders are reused, and a row without a
        // thumbnail must not keep a previous row's image.
        if (post.getThumbnail() != null && !post.getThumbnail().isEmpty()) {
            h.thumbnail.setVisibility(View.VISIBLE);
            Picasso.get().load(post.getThumbnail()).into(h.thumbnail);
        } else {
            h.thumbnail.setVisibility(View.GONE);
        }
        // The listener captures this post, so the slug and id sent are those of the post bound
        // here.
        h.itemView.setOnClickListener(v -> v.getContext().startActivity(
                new Intent(v.getContext(), BlogSinglePostActivity.class)
                        .putExtra("slug", post.getSlug())
                        .putExtra("id", post.getId())));
    }

    static class CategoriesHolder extends RecyclerView.ViewHolder {
        final LinearLayout container;

        CategoriesHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.categories);
        }
    }

    static class PostHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title, meta, excerpt, category;

        PostHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            title = itemView.findViewById(R.id.title);
            meta = itemView.findViewById(R.id.meta);
            excerpt = itemView.findViewById(R.id.excerpt);
            category = itemView.findViewById(R.id.category);
        }
    }
}
