$select u.id, u.name, u.age from t_user u where u.age >= {minAge} order by u.id$
