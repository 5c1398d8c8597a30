$select u.id, u.name, u.age, nullif(u.age, u.age) nothing from t_user u where u.name = '${name}'$
