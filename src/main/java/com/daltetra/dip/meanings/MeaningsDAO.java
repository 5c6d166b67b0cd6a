/*
 * Stores user-defined meanings as JSON files under meanings/ in the thread's transaction.
 * listUnsafe takes the file names and loads each one through getOrNullUnsafe, which sets the id
 * from the file name. save writes to the file named by the meaning's id, so that id decides where
 * the meaning lives.
 */
package com.daltetra.dip.meanings;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.transactions.TransactionContext;

/**
 * The user-defined meanings, stored as {@code config/meanings/<id>.json}; read and written in the
 * thread's transaction, with no permission check.
 */
@Service
public class MeaningsDAO {
    static String path(String id) {
        return "meanings/" + id + ".json";
    }

    /** The meanings, by id. */
    public List<UserDefinedMeaning> listUnsafe() {
        // Each listed name is loaded on its own, and names whose read gives null are left out.
        return TransactionContext.retrieve().listJsonNames("meanings").stream()
                .map(this::getOrNullUnsafe).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /** The meaning; null if there is none with this id. */
    public UserDefinedMeaning getOrNullUnsafe(String id) {
        UserDefinedMeaning udm = TransactionContext.retrieve().readObjectUnsafe(path(id), UserDefinedMeaning.class);
        // The id comes from the file name and overrides any id stored in the body.
        if (udm != null) udm.id = id;
        return udm;
    }

    public void save(UserDefinedMeaning udm) {
        TransactionContext.retrieveWrite().writeObject(path(udm.id), udm);
    }
}
